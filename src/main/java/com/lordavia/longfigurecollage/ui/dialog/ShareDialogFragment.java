/*
 * Builds an AlertDialog whose view is a grid of the saved images, sized to fit the dialog. Its
 * positive button sends every file in one ACTION_SEND_MULTIPLE intent to a single app package
 * picked by type. The arguments carry the paths, type and column count, and onCreateDialog reads
 * them back each time it builds the dialog.
 */
package com.lordavia.longfigurecollage.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.lordavia.longfigurecollage.R;
import com.lordavia.longfigurecollage.ui.adapter.ShareGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the saved tiles as a grid and shares them all at once to WeChat, Weibo or Instagram.
 */
public class ShareDialogFragment extends DialogFragment {

    /**
     * Indexed by type, so type must be 0, 1 or 2.
     */
    private static final String[] PACKAGES = {"com.tencent.mm", "com.sina.weibo", "com.instagram.android"};

    public static ShareDialogFragment newInstance(List<String> paths, int type, int row, int column) {
        Bundle args = new Bundle();
        // Copied into the arguments so later changes by the caller do not reach the dialog.
        args.putStringArrayList("paths", new ArrayList<>(paths));
        args.putInt("type", type);
        args.putInt("column", column);
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> paths = getArguments().getStringArrayList("paths");
        final int type = getArguments().getInt("type");
        int column = getArguments().getInt("column");
        float density = getResources().getDisplayMetrics().density;
        RecyclerView list = new RecyclerView(getActivity());
        int pad = (int) (16 * density);
        list.setPadding(pad, pad, pad, pad);
        // column is also the span count, which GridLayoutManager needs to be at least 1.
        list.setLayoutManager(new GridLayoutManager(getActivity(), column));
        ShareGridAdapter adapter = new ShareGridAdapter(getActivity());
        // Splits 240dp among the columns after 4dp per gap: 3 columns at density 2 give (240 - 8)
        // * 2 / 3, about 154px per tile.
        adapter.setItemSize((int) ((240 - 4 * (column - 1)) * density / column));
        adapter.setData(paths);
        list.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity())
                .setView(list)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(getActivity(), paths, PACKAGES[type]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static void share(Context context, List<String> paths, String pkg) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Each file becomes a content URI through FileProvider with this authority;
            // getUriForFile throws if the file lies outside the provider's configured paths.
            uris.add(FileProvider.getUriForFile(context, "com.lordavia.ninecutgridsmaker.cn.fileprovider", new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.setPackage(pkg);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "App not installed", Toast.LENGTH_SHORT).show();
        }
    }
}
