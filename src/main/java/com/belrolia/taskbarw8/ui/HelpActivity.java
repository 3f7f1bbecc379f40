/*
 * Shows a help screen: it applies the saved locale, hides the title bar, then reads a raw HTML
 * resource into a string and loads it into the layout's WebView as UTF-8.
 */
package com.belrolia.taskbarw8.ui;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.belrolia.taskbarw8.R;
import com.belrolia.taskbarw8.util.LocaleUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class HelpActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleUtil.setLocale(this);
        // The window feature has to be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        bindPage(R.id.web_view, R.raw.faqs);
    }

    private void bindPage(int viewId, int pageId) {
        WebView faqWeb = (WebView) findViewById(viewId);
        faqWeb.getSettings().setDefaultTextEncodingName("utf-8");
        faqWeb.loadDataWithBaseURL("fake://not/needed", readRawFile(pageId), "text/html", "utf-8", "");
    }

    private String readRawFile(int resId) {
        StringBuffer buff = new StringBuffer("");
        try {
            InputStream is = getResources().openRawResource(resId);

            BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

            String line = null;
            // Lines are joined with no separator, so line breaks in the file are dropped; on any
            // read error the stack trace is printed and whatever was read so far, possibly
            // nothing, is returned.
            while ((line = br.readLine()) != null) {
                buff.append(line);

            }
            br.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return buff.toString();
    }
}
