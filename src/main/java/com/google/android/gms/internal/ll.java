/*
 * Touch listener that calls a() on the held object on each touch and returns false, leaving the
 * event unconsumed.
 */
package com.google.android.gms.internal;

import android.view.MotionEvent;
import android.view.View;

class ll implements View.OnTouchListener {
  final lj b;
  final lo a;

  ll(lj owner, lo callback) {
    this.b = owner;
    this.a = callback;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionevent) {
    a.a();
    return false;
  }
}
