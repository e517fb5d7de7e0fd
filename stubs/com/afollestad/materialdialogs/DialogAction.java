// Stand-in for com.afollestad.materialdialogs.DialogAction of material-dialogs. The served
// 0.9.6.0 needs Android support libraries that are not served on Maven Central. Own code: the
// dialog button a callback is called for.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
