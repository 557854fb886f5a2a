// Stand-in for the QQ sign-in SDK, which no registry serves.
package com.tencent.tauth;

/** The error handed to IUiListener.onError; the stand-in's sign-in never fails, so it makes none. */
public class UiError {
}
