/*
 * Builds every alert dialog the app shows from one fragment class. The string resource id that
 * newInstance stores as the "title" argument picks the content: an about box, a delete-page
 * confirmation, overlay and storage permission prompts, or an image share dialog. onCreateDialog
 * builds the chosen dialog and keeps it in a field. onStart, which runs after it, recolors the
 * message and buttons of that same dialog. The static appContext is shared by all instances and is
 * used for resources, preferences and starting the share chooser, while the delete and share
 * dialogs work through PageSession, PageStore paths and LayerImageExporter.
 */
package jp.calvotec.simpleaf_free;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ダイアログの構築
 */
public class AppDialogFragment extends DialogFragment {
    /**
     * Set again from the fragment's own activity in onCreateDialog, so instances the system
     * re-creates have it too; from then on it is the application context, not an activity.
     */
    private static Context appContext;

    /**
     * Assigned in onCreateDialog and read in onStart, which the framework calls only after the
     * dialog has been created.
     */
    private android.support.v7.app.AlertDialog dialog;

    /**
     * Implemented by the context a tool button sees (DeleteViewHolder casts its view's context to
     * it), so a tool can ask for a dialog by its string resource id.
     */
    public interface DialogHost {
        void showDialog(int resourceId, Context context);
    };

    /**
     * Puts the given context in the shared static field and the resource id in the arguments
     * bundle, which is kept when the system re-creates the fragment; the one id both selects the
     * dialog and serves as its title.
     */
    public static AppDialogFragment newInstance(int resourceId, Context context) {
        appContext = context;
        AppDialogFragment f = new AppDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", resourceId);
        f.setArguments(args);

        return f;
    }

    /**
     * Reads the resource id back from the arguments and fills one builder according to it; an id
     * that matches no case still yields a dialog, only with no title, message or buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        int resourceId = getArguments().getInt("title");
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        switch (resourceId) {
            case R.string.dialog_about:
                // バージョン情報表示ダイアログ
                final String runningVersion = DisplayUtil.getVersionName(appContext);
                builder
                        .setTitle(R.string.dialog_about)
                        .setMessage(getString(R.string.app_name) + " ver." +
                                runningVersion + "\n" + getString(R.string.copyright))
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                break;
            case R.string.dialog_delete:
                // 表示中のページを削除する
                builder
                        .setTitle(R.string.dialog_delete)
                        .setMessage(R.string.dialog_delete_confirm)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Order matters here: delete the current page row, empty the
                                // in-memory layers, then load and switch to a neighbor, which is
                                // the previous page id when that is non-zero and otherwise the
                                // next page id, used even if it is 0.
                                final PageSession session = PageSession.getInstance();

                                session.getDatabase().deletePage(session.getCurrentPageId());
                                session.clearLayers();
                                long nextPage;
                                if (session.getPreviousPageId() != 0) {
                                    nextPage = session.getPreviousPageId();
                                } else {
                                    nextPage = session.getNextPageId();
                                }
                                session.loadPage(nextPage);
                                session.switchPage(nextPage);
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                break;
            case R.string.dialog_overlay:
                builder
                        .setTitle(R.string.dialog_overlay)
                        .setMessage(R.string.dialog_allow_overlay)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + appContext.getPackageName()));
                                // Opens the system overlay-permission screen for this package; its
                                // result comes back to this fragment with request code 1234.
                                startActivityForResult(intent, 1234);
                            }
                        });
                break;
            case R.string.dialog_permission:
                builder
                        .setTitle(R.string.dialog_permission)
                        .setMessage(R.string.dialog_allow_permission)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final PageSession session = PageSession.getInstance();
                                // Asks for both storage permissions only when the session reports
                                // they are missing, using request code 0; the answer goes to the
                                // activity's permission callback, not to this fragment.
                                if (!session.hasStoragePermission()) {
                                    // Permission was not granted
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                }
                            }
                        });
                break;
            case R.string.dialog_share:
                // 画像共有ダイアログ
                final LayerImageExporter exporter = new LayerImageExporter(appContext);
                // Asks the framework to keep this fragment instance across configuration changes
                // instead of re-creating it.
                setRetainInstance(true);

                // レウアウトXMLファイルからViewを作成する
                final View dialogView = LayoutInflater.from(appContext).inflate(
                        R.layout.dialog_share, (ViewGroup) getView(), false);
                // タイトル・本文・PositiveButton・NegativeButtonの設定を行う
                builder
                        .setTitle(R.string.dialog_share)
                        .setView(dialogView);
                final ImageView preview = (ImageView) dialogView.findViewById(R.id.preview);
                final TextView widthText = (TextView) dialogView.findViewById(R.id.image_w);
                final TextView heightText = (TextView) dialogView.findViewById(R.id.image_h);
                final TextView fileSizeText = (TextView) dialogView.findViewById(R.id.image_file_size);
                final Spinner trimSpinner = (Spinner) dialogView.findViewById(R.id.share_trim);
                final Spinner resolutionSpinner = (Spinner) dialogView.findViewById(R.id.share_resolution);
                final Spinner formatSpinner = (Spinner) dialogView.findViewById(R.id.share_format);

                // デフォルト設定の復元
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
                final Resources resources = getResources();
                // Restores the trim, resolution and format positions that the OK button saved,
                // each defaulting to 0 the first time; this runs before any listener is attached
                // below.
                trimSpinner.setSelection(sp.getInt(resources
                        .getString(R.string.shared_pref_key_trim), 0), false);
                resolutionSpinner.setSelection(sp.getInt(resources
                        .getString(R.string.shared_pref_key_resolution), 0), false);
                formatSpinner.setSelection(sp.getInt(resources
                        .getString(R.string.shared_pref_key_format), 0), false);

                // Renders a preview (last argument true) with the restored choices; width, height
                // and size are read afterwards because they describe the exporter's most recent
                // render.
                preview.setImageBitmap(exporter.renderLayers(trimSpinner.getSelectedItemPosition(),
                        resolutionSpinner.getSelectedItemPosition(), formatSpinner.getSelectedItemPosition(), true));
                widthText.setText(String.valueOf(exporter.getWidth()));
                heightText.setText(String.valueOf(exporter.getHeight()));
                // Size is shown in KiB with one decimal, e.g. 3584 bytes gives 3584 / 1024 = 3.5,
                // shown as "3.5".
                fileSizeText.setText(String.format("%.1f", (float) exporter.getFileSize() / 1024));

                // Each of the three spinners gets an identical listener that re-reads all three
                // positions, not just its own, so a change to any one re-renders the preview and
                // refreshes width, height and size together.
                trimSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        int trim = trimSpinner.getSelectedItemPosition();
                        int resolution = resolutionSpinner.getSelectedItemPosition();
                        int format = formatSpinner.getSelectedItemPosition();
                        preview.setImageBitmap(exporter.renderLayers(trim, resolution, format, true));
                        widthText.setText(String.valueOf(exporter.getWidth()));
                        heightText.setText(String.valueOf(exporter.getHeight()));
                        fileSizeText.setText(String.format("%.1f", (float) exporter.getFileSize() / 1024));
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                resolutionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        int trim = trimSpinner.getSelectedItemPosition();
                        int resolution = resolutionSpinner.getSelectedItemPosition();
                        int format = formatSpinner.getSelectedItemPosition();
                        preview.setImageBitmap(exporter.renderLayers(trim, resolution, format, true));
                        widthText.setText(String.valueOf(exporter.getWidth()));
                        heightText.setText(String.valueOf(exporter.getHeight()));
                        fileSizeText.setText(String.format("%.1f", (float) exporter.getFileSize() / 1024));
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                formatSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        int trim = trimSpinner.getSelectedItemPosition();
                        int resolution = resolutionSpinner.getSelectedItemPosition();
                        int format = formatSpinner.getSelectedItemPosition();
                        preview.setImageBitmap(exporter.renderLayers(trim, resolution, format, true));
                        widthText.setText(String.valueOf(exporter.getWidth()));
                        heightText.setText(String.valueOf(exporter.getHeight()));
                        fileSizeText.setText(String.format("%.1f", (float) exporter.getFileSize() / 1024));
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // OK saves the choices, renders the full image (last argument false), writes it
                // into PageStore.storageDir and offers the file to other apps through a share
                // chooser.
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int trim = trimSpinner.getSelectedItemPosition();
                        int resolution = resolutionSpinner.getSelectedItemPosition();
                        int format = formatSpinner.getSelectedItemPosition();

                        // Save preferences
                        SharedPreferences.Editor editor =
                                PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                        Resources resources = getResources();
                        editor.putInt(resources.getString(R.string.shared_pref_key_trim), trim);
                        editor.putInt(resources.getString(R.string.shared_pref_key_resolution), resolution);
                        editor.putInt(resources.getString(R.string.shared_pref_key_format), format);
                        // apply() writes the preferences asynchronously; the next share dialog
                        // restores these positions in the block above.
                        editor.apply();

                        Bitmap bitmap = exporter.renderLayers(trim, resolution, format, false);
                        // The file name comes from the exporter for the chosen format, and the
                        // file lies directly in the directory that also holds the page database.
                        String path = PageStore.storageDir + exporter.buildFileName(format);
                        try {
                            FileOutputStream out = new FileOutputStream(path);
                            // Format positions 0 and 2 are encoded as PNG and 1 as JPEG, all at
                            // quality 100, which PNG ignores; any other position writes no bytes
                            // before the stream is closed.
                            switch (format) {
                                //PNG
                                case 0:
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    break;
                                //JPG
                                case 1:
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    break;
                                //透過PNG
                                case 2:
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    break;
                                default:
                                    break;
                            }
                            // Failures to open or write the file are only printed; the share
                            // intent below is still sent with the same path.
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The intent carries a file URI built from the same path, and its MIME
                        // type comes from the exporter for the same format index, so type and
                        // encoding follow one index.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        String mimeType = exporter.mimeTypeFor(format);

                        // intentに画像ファイルを付加する
                        intent.setType(mimeType);
                        Uri uri = Uri.fromFile(new File(path));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        Intent createChooser = Intent.createChooser(intent, null);
                        // NEW_TASK is set because the chooser is started from the application
                        // context rather than an activity; when no app can handle it, a short
                        // error toast appears instead.
                        createChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            appContext.startActivity(createChooser);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(appContext, R.string.error_share, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
                break;
        }

        // 新しくダイアログを生成する
        dialog = builder.create();

        return dialog;
    }

    /**
     * Runs after onCreateDialog, when the dialog's views exist, and sets message text to the
     * primary text color and both buttons to the accent color. Each lookup can be null (the about
     * dialog has no negative button, the share dialog shows a custom view with no message), so
     * each is checked first.
     */
    @Override
    public void onStart() {
        super.onStart();

        // 存在する場合は、dialogにappThemeを適用する
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setTextColor(appContext.getResources().getColor(R.color.primary_text));
        }

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(appContext.getResources().getColor(R.color.accent));
        }

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(appContext.getResources().getColor(R.color.accent));
        }
    }
}
