/*
 * Shows the stored navigation debug recordings in a list and lets the user copy a record's
 * details, play it, upload it, delete one or many, and import more by a typed name or a scanned
 * code. Each data change goes through an Observable from one of the create...Observable methods,
 * which calls NavDataManager on the io scheduler and delivers results on the main thread. The
 * matching observer shows the shared progress dialog, toasts the outcome, and for import and
 * delete reloads the adapter from NavDataManager when it completes. A long press enters delete
 * mode, where the drag-select listener grows the adapter's selection until Cancel or OK ends it.
 * EasyPermissions guards scanning and importing, and its callbacks resume the chosen action once
 * access is granted.
 */
package ai.garvevel.navigation.debug.ui;

import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.adapter.DebugNavRecordAdapter;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.inter.ItemClickListener;
import ai.garvevel.navigation.debug.ui.IView.IGarveVelNavDebugIView;
import ai.garvevel.navigation.debug.utils.DebugNavigationLauncher;
import ai.garvevel.navigation.debug.utils.RecordUtils;
import ai.garvevel.navigation.debug.utils.UiUtils;
import ai.garvevel.navigation.debug.view.DragSelectTouchListener;
import ai.garvevel.navigation.debug.view.DragSelectionProcessor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Acts as the adapter's view callback (export, delete, play) and as the click listener for the
 * Cancel and OK buttons of delete mode.
 */
public class DebugNavigationRecordActivity extends AppCompatActivity implements View.OnClickListener, IGarveVelNavDebugIView, EasyPermissions.PermissionCallbacks {
    public static final String TAG = "DebugNavigationRecord";
    /**
     * Suffix of a local record name: "trip_0" is record "trip". It is cut from item info to build
     * a report name and appended to export names to find the record again.
     */
    private final String RECORD_END_SUFFIX = "_0";
    /**
     * Request codes for the two permission prompts and the scan activity; they only need to differ
     * so each callback can tell them apart.
     */
    private final int REQ_STORAGE_PERMISSIONS = 64;
    private final int REQ_CAMERA_PERMISSIONS = 65;
    private final int QR_CODE_SCAN_RESULT = 66;
    /**
     * Order matters: index 0 (camera) and index 1 (storage) are read by position in the permission
     * checks and callbacks.
     */
    private final String[] permissions = new String[]{Manifest.permission.CAMERA,  Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Handed to DragSelectionProcessor in setSelectionListener to choose how a drag changes the
     * selection.
     */
    private final DragSelectionProcessor.Mode mMode = DragSelectionProcessor.Mode.Simple;
    private RecyclerView mRcvRecord;
    DragSelectTouchListener mDragSelectTouchListener;
    /**
     * True between a long press and a Cancel or OK click; only guards showing the delete notice
     * bar once.
     */
    boolean isDeleteModel;
    View mVDeleteNotice;
    private View mBtCancel;
    private View mBtOk;
    private View mBtAdd;
    /**
     * Built once on first use and then reused, so importEditTex keeps whatever text was typed last
     * time.
     */
    private AlertDialog importDialog;
    EditText importEditTex;
    DebugNavRecordAdapter mRecordAdapter;
    /**
     * One dialog shared by every import, upload and delete; created lazily by initProgressDialog
     * and dismissed in onDestroy.
     */
    ProgressDialog progressDialog;
    HmsScanAnalyzerOptions options;
    /**
     * Holds every running operation so onDestroy can cancel them all in one call.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_navigation_record_activity);
        // Lets the scanner read QR codes and also DataMatrix codes.
        options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE, new int[]{HmsScan.DATAMATRIX_SCAN_TYPE}).create();
        // initView must run before initData, since initData attaches the adapter to mRcvRecord and
        // wires mBtCancel and mBtOk.
        initView();
        initData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen marks every listed record as read, so none shows as unread on the
        // next visit.
        NavDataManager.markAllRecordsAsRead(mRecordAdapter.getAllNavRecordName());
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // A granted storage request resumes the import that checkStoragePermission deferred.
        if (requestCode == REQ_STORAGE_PERMISSIONS) {
            showImportDialog();
        }
        // Scanning needs the camera; storage is never granted on Android 13+, so it is not awaited.
        if (requestCode == REQ_CAMERA_PERMISSIONS && perms.contains(permissions[0])) {
            ScanUtil.startScan(this, QR_CODE_SCAN_RESULT, options);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Denial only shows a toast; the user must pick the menu item again to retry.
        if (requestCode == REQ_STORAGE_PERMISSIONS) {
            Toast.makeText(this, R.string.request_storage_permission_failed, Toast.LENGTH_SHORT).show();
        }
        if (requestCode == REQ_CAMERA_PERMISSIONS) {
            Toast.makeText(this, R.string.request_camera_permission_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a missing result Intent is dropped with no message.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == QR_CODE_SCAN_RESULT) {
            //receive result after your activity finished scanning
            HmsScan obj = data.getParcelableExtra("SCAN_RESULT");
            if (obj != null) {
                try {
                    // A null original value makes endsWith throw, which the catch below turns into
                    // the scan-failed toast.
                    final String scanValue = obj.getOriginalValue();
                    if (scanValue.endsWith("report")) {
                        // The scanned value is passed unchanged; createImportObservable downloads
                        // it and then turns the trailing "report" into "0" for the local name.
                        importData(scanValue);
                    } else {
                        Toast.makeText(this, getString(R.string.toast_not_valid_recording_name), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.toast_scan_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.toast_scan_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initView() {
        View mBackView = findViewById(R.id.iv_back);
        mRcvRecord = findViewById(R.id.rcv_record);
        mVDeleteNotice = findViewById(R.id.ll_bottom_delete);
        mBtCancel = findViewById(R.id.bt_cancel);
        mBtOk = findViewById(R.id.bt_ok);
        mBtAdd = findViewById(R.id.icon_add_circle);
        // Lays out records as a vertical list.
        mRcvRecord.setLayoutManager(new LinearLayoutManager(this));
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUpMenu();
            }
        });
    }

    void showPopUpMenu() {
        // Anchored to the add button so the menu opens next to it.
        final PopupMenu popupMenu = new PopupMenu(this, mBtAdd);
        popupMenu.getMenuInflater().inflate(R.menu.add_recording_popup_menu, popupMenu.getMenu());
        // setForceShowIcon exists only from API 29; on older systems the menu shows without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                popupMenu.dismiss();
                // When the permission is missing, the check fires a request and returns false; the
                // grant callback then starts the scan, so nothing more is done here.
                if (item.getItemId() == R.id.import_from_qr_code) {
                    if (checkCameraPermission()) {
                        ScanUtil.startScan(DebugNavigationRecordActivity.this, QR_CODE_SCAN_RESULT, options);
                    } else {
                        return true;
                    }
                }
                // Same pattern for typed names: storage must be granted before the import dialog
                // opens.
                if (item.getItemId() == R.id.import_from_file_name) {
                    if (checkStoragePermission()) {
                        showImportDialog();
                    } else {
                        return true;
                    }
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
    }

    void showImportDialog() {
        // Builds the dialog and its 200x50 dp input once; later calls only show it again.
        if (importDialog == null) {
            importEditTex = new EditText(this);
            importEditTex.setWidth(UiUtils.dp2Px(this, 200));
            importEditTex.setHeight(UiUtils.dp2Px(this, 50));
            importDialog = new AlertDialog.Builder(this)
                    .setNeutralButton("import", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = importEditTex.getText().toString();
                            // A blank entry does nothing, with no message.
                            if (text != null && text.length() > 0) {
                                importData(text);
                            }
                        }
                    }).setView(importEditTex)
                    .setTitle("Import File")
                    .create();
        }
        importDialog.show();
    }

    void importData(String fileName) {
        // subscribeWith returns the observer, which is also a Disposable, so it can be added to
        // disposables and cancelled in onDestroy.
        disposables.add(createImportObservable(fileName)
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        // onStart runs on the subscribing main thread before any io work, so the
                        // dialog is visible while the download runs.
                        initProgressDialog();
                        progressDialog.setMessage("Importing navigation data");
                        progressDialog.show();
                    }

                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull Boolean aBoolean) {
                        Toast.makeText(DebugNavigationRecordActivity.this, "Import success", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        // On failure the list is not reloaded, only the dialog is closed.
                        progressDialog.dismiss();
                        Toast.makeText(DebugNavigationRecordActivity.this, "Import fail", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                        // Reloads both the import list and the local list, since an import may
                        // change either.
                        mRecordAdapter.setImportRecord(NavDataManager.getImportRecords());
                        mRecordAdapter.setNavRecord(NavDataManager.getNavDebugList(), NavDataManager.getRecordUploadState(), NavDataManager.getReadState());
                    }
                }));
    }

    private void initData() {
        // Seeds the adapter with the current records, upload state and read state from
        // NavDataManager.
        mRecordAdapter = new DebugNavRecordAdapter(NavDataManager.getNavDebugList(), NavDataManager.getRecordUploadState(), NavDataManager.getReadState(), this);
        mRcvRecord.setAdapter(mRecordAdapter);
        mRecordAdapter.setImportRecord(NavDataManager.getImportRecords());
        setSelectionListener();
    }

    private void setSelectionListener() {
        mRecordAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The mode is read before toggling, so a tap that ends the last selection is still
                // treated as a select-mode tap.
                boolean isSelectModel = mRecordAdapter.isSelectModel();
                mRecordAdapter.toggleSelection(position);
                if (isSelectModel) {
                    // In select mode a tap only toggles the row; copying and read marking happen
                    // only outside it.
                    return;
                }
                String information = mRecordAdapter.getItemRecordInfo(position);
                // For info "trip_0" this gives "trip_report". The info must contain "_0", or
                // lastIndexOf returns -1 and substring throws.
                String reportName = information.substring(0, information.lastIndexOf(RECORD_END_SUFFIX)) + "_report";
                // Adds the location that RecordUtils reads for this record.
                information = information + "\ncoordinate:" + RecordUtils.getNavigationLocationInfo(information);
                // The bucket path and the playback link are both keyed by reportName, then the
                // whole multi-line text is copied to the clipboard.
                String gsUrl = "gcpFile:gs://example-debug-bucket/" + reportName;
                information = information + "\n" + gsUrl;
                information = information + "\n" + "playback:https://playback.example/playback?file=" + reportName;
                RecordUtils.copyToClipboard(DebugNavigationRecordActivity.this, information);
                // Copying counts as viewing the record, so it is marked read both in storage and
                // on screen.
                NavDataManager.markRecordAsRead(mRecordAdapter.getItemRecordInfo(position));
                mRecordAdapter.updateAdapterItemReadStatus(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Long press enters delete mode and shows the bar holding the Cancel and OK
                // buttons.
                if (!isDeleteModel) {
                    isDeleteModel = true;
                    mVDeleteNotice.setVisibility(View.VISIBLE);
                }
                // Starts a drag at the pressed row; rows passed over during the drag are added
                // through the handler below.
                mDragSelectTouchListener.startDragSelection(position);
                NavDataManager.markRecordAsRead(mRecordAdapter.getItemRecordInfo(position));
                mRecordAdapter.updateAdapterItemReadStatus(position);
            }
        });
        DragSelectionProcessor mDragSelectionProcessor = new DragSelectionProcessor(new DragSelectionProcessor.ISelectionHandler() {
            @Override
            public HashSet<Integer> getSelection() {
                return mRecordAdapter.getSelection();
            }

            @Override
            public boolean isSelected(int index) {
                return mRecordAdapter.getSelection().contains(index);
            }

            @Override
            public void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart) {
                mRecordAdapter.selectRange(start, end, isSelected);
            }
        }).withMode(mMode);
        mDragSelectTouchListener = new DragSelectTouchListener().withSelectListener(mDragSelectionProcessor);
        // Attached as an item touch listener so drags over rows reach the selection processor.
        mRcvRecord.addOnItemTouchListener(mDragSelectTouchListener);
        mBtCancel.setOnClickListener(this);
        mBtOk.setOnClickListener(this);
    }

    @Override
    public void onExportData(String name) {
        disposables.add(createExportObservable(name)
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        initProgressDialog();
                        // The name is shown as given; the record itself is looked up with the "_0"
                        // suffix below.
                        progressDialog.setMessage("Uploading " + name + " navigation data");
                        progressDialog.show();
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        Toast.makeText(DebugNavigationRecordActivity.this, "Upload fail", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Boolean success) {
                        Toast.makeText(DebugNavigationRecordActivity.this, "Upload success", Toast.LENGTH_SHORT).show();
                        // The upload state changes only after the export call returns without
                        // throwing, both on screen and in NavDataManager.
                        mRecordAdapter.onUploadSuccess(name + RECORD_END_SUFFIX);
                        NavDataManager.uploadRecordSuccess(name + RECORD_END_SUFFIX);
                    }
                }));

    }

    @Override
    public void deleteRecord(String recordName) {
        disposables.add(createDeleteRecordObservable(recordName)
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        initProgressDialog();
                        progressDialog.setMessage("Deleting " + recordName + " navigation data");
                        progressDialog.show();
                    }

                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull Boolean aBoolean) {
                        Toast.makeText(DebugNavigationRecordActivity.this, "Delete success", Toast.LENGTH_SHORT).show();
                        // Runs after the io-side delete of recordName has returned; it removes the
                        // suffixed local name "recordName_0".
                        NavDataManager.deleteRecord(recordName + "_0");
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        progressDialog.dismiss();
                        Toast.makeText(DebugNavigationRecordActivity.this, "Delete fail", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                        // Reloads from NavDataManager so the list drops the deleted entries.
                        mRecordAdapter.setImportRecord(NavDataManager.getImportRecords());
                        mRecordAdapter.setNavRecord(NavDataManager.getNavDebugList(), NavDataManager.getRecordUploadState(), NavDataManager.getReadState());
                    }
                }));
    }

    @Override
    public void deleteRecords(final List<String> records) {
        // Gets its list from the OK button in onClick.
        disposables.add(createDeleteRecordsObservable(records)
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        initProgressDialog();
                        progressDialog.setMessage("Deleting navigation data");
                        progressDialog.show();
                    }

                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull Boolean aBoolean) {
                        Toast.makeText(DebugNavigationRecordActivity.this, "Delete success", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                        progressDialog.dismiss();
                        Toast.makeText(DebugNavigationRecordActivity.this, "Delete fail", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                        mRecordAdapter.setImportRecord(NavDataManager.getImportRecords());
                        mRecordAdapter.setNavRecord(NavDataManager.getNavDebugList(), NavDataManager.getRecordUploadState(), NavDataManager.getReadState());
                    }
                }));
    }

    @Override
    public void onPlayRecord(String name, boolean fromImportRecord) {
        // Opens playback of the named record; fromImportRecord tells the launcher which list the
        // name comes from.
        DebugNavigationLauncher.startPlayDebugRouterWithJSonData(this, name, fromImportRecord);
    }

    private Observable<Boolean> createExportObservable(String name) {
        // Observable.create routes any exception thrown in subscribe to onError, so a failing
        // NavDataManager call shows the fail toast instead of crashing.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.rxjava3.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Throwable {
                        NavDataManager.exportData(name);
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<Boolean> createDeleteRecordObservable(String recordName) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.rxjava3.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Throwable {
                        // Deletes using the name exactly as given, without adding the suffix.
                        NavDataManager.deleteRecord(recordName);
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<Boolean> createDeleteRecordsObservable(final List<String> records) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.rxjava3.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Throwable {
                        // Removes all chosen records in one NavDataManager call, then emits a
                        // single true.
                        NavDataManager.deleteRecord(records);
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<Boolean> createImportObservable(String name) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@io.reactivex.rxjava3.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Throwable {
                // An empty name fails at once, before any download is tried.
                if (name == null || name.isEmpty()) {
                    emitter.onError(new Throwable("name empty"));
                    emitter.onComplete();
                    return;
                }
                // Download comes first, with the name as received; the local record is imported
                // afterwards under the converted name.
                NavDataManager.downloadRecord(name);
                // Turns a scanned or typed report name back into the local record name, so
                // "trip_report" gives "trip_0". Only a trailing "report" is changed.
                String importName = name.endsWith("report") ? name.substring(0, name.length() - "report".length()) + "0" : name;
                NavDataManager.importRecord(importName);
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    void initProgressDialog() {
        // Lazily created and reused, so two operations running together share one dialog and the
        // later message replaces the earlier one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels running work so no observer callback touches the destroyed activity or its
        // adapter.
        disposables.dispose();
        if (progressDialog != null) {
            // Dismissing the dialog keeps its window from outliving the activity.
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons leave delete mode: hide the bar and stop drag selection.
        isDeleteModel = false;
        mVDeleteNotice.setVisibility(View.GONE);
        mDragSelectTouchListener.setIsActive(false);
        if (v.getId() == R.id.bt_cancel) {
            mRecordAdapter.cancelSelect();
        } else if (v.getId() == R.id.bt_ok) {
            // The delete list is read before cancelSelect clears the selection it comes from.
            deleteRecords(mRecordAdapter.getDeleteRecords());
            mRecordAdapter.cancelSelect();
        }
    }

    boolean checkStoragePermission() {
        // Importing by typed name needs storage only; on success the menu continues, otherwise the
        // request runs and onPermissionsGranted shows the dialog.
        if (!EasyPermissions.hasPermissions(this, permissions[1])) {
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, REQ_STORAGE_PERMISSIONS, permissions[1])
                            .setRationale(getString(R.string.request_storage_permission))
                            .setNegativeButtonText(R.string.NO)
                            .setPositiveButtonText(R.string.OK)
                            .build());
            return false;
        }
        return true;
    }

    boolean checkCameraPermission() {
        // Scanning asks for camera and storage together, but the grant callback only needs camera
        // in the granted list to start the scan.
        if (!EasyPermissions.hasPermissions(this, permissions[0], permissions[1])) {
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, REQ_CAMERA_PERMISSIONS, permissions[0], permissions[1])
                            .setRationale(getString(R.string.request_camera_permission))
                            .setNegativeButtonText(R.string.NO)
                            .setPositiveButtonText(R.string.OK)
                            .build());
            return false;
        }
        return true;
    }
}
