/*
 * Presents downloadable files as an expandable list: each group row shows a file name and a
 * download button, and each group has six child rows with that file's details. Tapping download
 * first checks the WRITE_EXTERNAL_STORAGE permission. Without it, the file is stashed in the
 * hosting activity and the permission is requested. With it, downloadItem() builds a URL from
 * baseUrl, the file's group, the selected entry, term and language, and enqueues it with the
 * system DownloadManager. The permission path casts the activity to UmkdDetailsActivity, so it
 * must be one.
 */
package app.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import app.data.ResourceManager;
import app.core.shared.data.model.ContactDetails;
import app.core.shared.data.model.ParcelableGroup;
import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.activities.UmkdDetailsActivity;
import kz.seltevan.univer.android.app.AppContainer;

public class UmkdExpandableAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    private List<ContactDetails> items;
    private ResourceManager localizer;
    /**
     * Supplies the title segment placed after the file's group in each download URL.
     */
    private ParcelableGroup selectedEntry;
    private String term;
    /**
     * baseUrl is joined to "student/umkd/get/" with no separator, so it must end with a slash.
     */
    private String language, baseUrl;

    public UmkdExpandableAdapter(Activity activity, List<ContactDetails> items, ParcelableGroup selectedEntry,
                                 String term, String language, String baseUrl) {
        this.activity = activity;
        this.items = items;
        this.selectedEntry = selectedEntry;
        this.term = term;
        this.language = language;
        localizer = AppContainer.getInstance(activity).getResourceManager();
        this.baseUrl = baseUrl;
    }

    /**
     * The positive button (R.string.ok) runs the given listener; the localized cancel button has a
     * null listener, so it only dismisses the dialog.
     */
    private void showDialog(String message, DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder downloadPermissionDialogBuilder = new AlertDialog.Builder(activity);
        downloadPermissionDialogBuilder.setMessage(message);
        downloadPermissionDialogBuilder.setPositiveButton(R.string.ok, onPositiveButtonClickListener);
        downloadPermissionDialogBuilder.setNegativeButton(AppContainer.getInstance(activity).getResourceManager().
                getLocalizedString("cancel"), null);
        downloadPermissionDialogBuilder.create().show();
    }

    public void downloadItem(int groupPosition) {
        String itemName = (String) getGroup(groupPosition);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The URL is baseUrl + "student/umkd/get/" + group name + "/" + entry title + "/" + term +
        // "/" + language + "/". For example, group "G", title "T", term "1" and language "ru" give
        // a tail of "student/umkd/get/G/T/1/ru/".
        String downloadUrl = baseUrl + "student/umkd/get/" + items.get(groupPosition).getName() +
                "/" + selectedEntry.getTitle() + "/" + term + "/" + language + "/";
        Uri uri = Uri.parse(downloadUrl);
        final String downloadProvider = "com.android.providers.downloads";
        // Reads the enabled state of the system downloads provider package; any of the three
        // disabled states below leads to the dialog instead of a download.
        int status = activity.getPackageManager().getApplicationEnabledSetting(downloadProvider);
        // Download manager is disabled: offer to open its settings
        if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            showDialog(AppContainer.getInstance(activity).getResourceManager().getLocalizedString("download_manager_needed"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the provider's own app-details screen; if no activity handles
                            // that intent, it falls back to the general list of installed apps.
                            try {
                                Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                appDetailsIntent.setData(Uri.parse("package:" + downloadProvider));
                                activity.startActivity(appDetailsIntent);
                            } catch (ActivityNotFoundException e) {
                                Intent appDetailsIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                activity.startActivity(appDetailsIntent);
                            }
                        }
                    }
            );
        } else {
            // Shown before the request is queued; progress and completion come from the system
            // notification configured below.
            Toast.makeText(activity, localizer.getLocalizedString("downloading") + "...", Toast.LENGTH_SHORT).show();

            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The group's name serves as both the saved file name in the public Downloads folder
            // and the notification title.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, itemName);
            // The extension is the text after the last dot, so "notes.pdf" gives "pdf". A name
            // without a dot yields the whole name, since lastIndexOf returns -1. An unknown
            // extension gives a null MIME type.
            String mimeType = itemName.substring(itemName.lastIndexOf(".") + 1);
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType));
            // The download may use Wi-Fi or mobile data, but not while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.
                    Request.NETWORK_MOBILE).setAllowedOverRoaming(false).setTitle(itemName);

            // From HONEYCOMB on, the notification stays visible after completion; older devices
            // use the deprecated running-notification flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            else
                request.setShowRunningNotification(true);

            // The request goes through the app's cookie store before enqueue, so anything it sets
            // on the request is in place when the download manager starts it.
            AppContainer.getInstance(activity).getCookieStore().addCookiesToRequest(request);
            // The returned download id is not kept, so the adapter does not track the download
            // afterwards.
            downloadManager.enqueue(request);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child positions 0-5 each pair a localized label with one field of the group's record;
        // for example, position 3 gives the "size" label and the zip field. Any other position
        // yields null.
        switch (childPosition) {
            case 0:
                return localizer.getLocalizedString("description") + ": " + items.get(groupPosition).getCode();
            case 1:
                return localizer.getLocalizedString("type") + ": " + items.get(groupPosition).getCity();
            case 2:
                return localizer.getLocalizedString("group_lang") + ": " + items.get(groupPosition).getRegion();
            case 3:
                return localizer.getLocalizedString("size") + ": " + items.get(groupPosition).getZip();
            case 4:
                return localizer.getLocalizedString("upload_date") + ": " + items.get(groupPosition).getPhone();
            case 5:
                return localizer.getLocalizedString("downloaded") + ": " + items.get(groupPosition).
                        getEmail();
            default:
                return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        String child = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }
        TextView itemText = convertView.findViewById(R.id.child);
        itemText.setText(child);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Fixed at six to match the cases in getChild().
        return 6;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The record's kind is the group value, used both as the name shown in the row and as the
        // downloaded file's name.
        return items.get(groupPosition).getKind();
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String fileName = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group, parent, false);
        }
        TextView name = convertView.findViewById(R.id.name);
        name.setText(fileName);

        Button downloadButton = convertView.findViewById(R.id.download);
        downloadButton.setText(localizer.getLocalizedString("download"));
        // A new listener is set on every bind and captures this position and file name, so a
        // recycled row downloads the file it currently shows.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Remember the file so the download can resume after the permission is granted
                    UmkdDetailsActivity activity = (UmkdDetailsActivity) UmkdExpandableAdapter.this.activity;
                    activity.setFileGroup(UmkdExpandableAdapter.this.items.get(groupPosition).getName());
                    activity.setFileName(fileName);

                    // When the system says a rationale is due, the explanation dialog comes first
                    // and its OK button requests the permission; otherwise the permission is
                    // requested directly. Both paths use request code 0.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(UmkdExpandableAdapter.this.activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialog(AppContainer.getInstance(UmkdExpandableAdapter.this.activity).getResourceManager().getLocalizedString("download_perm_exp"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(UmkdExpandableAdapter.this.
                                                        activity,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                0
                                        );
                                    }
                                }
                        );
                    } else {
                        ActivityCompat.requestPermissions(UmkdExpandableAdapter.this.activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0
                        );
                    }
                } else {
                    // Permission is already held, so the download starts at once.
                    downloadItem(groupPosition);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
