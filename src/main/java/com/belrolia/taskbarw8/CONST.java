/*
 * Empty interface; TaskbarApp implements it but gains no members from it.
 */
package com.belrolia.taskbarw8;

public interface CONST {

}
