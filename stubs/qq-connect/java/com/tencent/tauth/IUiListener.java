// Stand-in for the QQ Connect SDK (Tencent's QQ sign-in service, which can't be had here):
// the callback the SDK answers a request with.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
