// Stand-in for the maker's user-data-collection library: asks once with a dialog and remembers an agreement.
package com.lordavia.userdatacollection.core.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.lordavia.userdatacollection.core.UserDataCollector;

import io.reactivex.Observable;

public class DefaultUserDataCollector implements UserDataCollector {

    /** A past agreement answers at once; otherwise a dialog asks (Agree is remembered, Decline is not). */
    @Override
    public Observable<Boolean> requestAgreement(final Activity activity, final boolean showDialog) {
        return Observable.create(emitter -> {
            final SharedPreferences prefs = activity.getSharedPreferences("user_data_collection", Context.MODE_PRIVATE);
            boolean agreed = prefs.getBoolean("agreed", false);
            if (agreed) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("User Agreement and Privacy Policy")
                    .setMessage("Please read and agree to the User Agreement and Privacy Policy to use this app.")
                    .setCancelable(false)
                    .setPositiveButton("Agree", (dialog, which) -> {
                        prefs.edit().putBoolean("agreed", true).apply();
                        emitter.onNext(true);
                        emitter.onComplete();
                    })
                    .setNegativeButton("Decline", (dialog, which) -> {
                        emitter.onNext(false);
                        emitter.onComplete();
                    })
                    .show();
        });
    }
}
