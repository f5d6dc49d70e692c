// Stand-in for the maker's user-data-collection library: asks the user to agree to data collection.
package com.lordavia.userdatacollection.core;

import android.app.Activity;

import io.reactivex.Observable;

public interface UserDataCollector {

    /** Emits whether the user agrees, then completes. */
    Observable<Boolean> requestAgreement(Activity activity, boolean showDialog);
}
