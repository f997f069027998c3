/*
 * A debug settings screen for the location config, the custom animation duration and the list of
 * recorded navigations. initData fills the fields from DebugTools and SharedPreferenceUtil, and
 * onPause writes them back. Export and delete run their NavDataManager work on an io thread and
 * report on the main thread through one shared progress dialog and toasts. The record adapter is
 * given this activity, which is how these view callbacks can be reached. All subscriptions are
 * collected in disposables and disposed in onDestroy.
 */
package ai.garvevel.navigation.debug.ui;

import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.deubg.model.DebugLocationConfig;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.adapter.DebugNavRecordAdapter;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.ui.IView.IGarveVelNavDebugIView;
import ai.garvevel.navigation.debug.utils.SharedPreferenceUtil;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class GarveVelNavDebugActivity extends AppCompatActivity implements IGarveVelNavDebugIView {
    private EditText mEtInterval;
    private EditText mEtFastInterval;
    private EditText mEtDisplacement;
    private EditText mEtCustomAnimDuration;
    private CheckBox mCbDebug;
    private CheckBox mCbRawLocation;
    private RecyclerView mRcv;
    DebugNavRecordAdapter recordAdapter;
    ProgressDialog progressDialog;

    /**
     * Holds every export and delete subscription so onDestroy can dispose them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_next_bilion_nav_debug);

        initView();

        initData();
    }

    private void initView() {
        mEtInterval = findViewById(R.id.et_debug_interval);
        mEtFastInterval = findViewById(R.id.et_debug_fast_interval);
        mEtDisplacement = findViewById(R.id.et_debug_displacement);
        mCbDebug = findViewById(R.id.checkBox);
        mCbRawLocation = findViewById(R.id.cb_raw_location);
        mEtCustomAnimDuration = findViewById(R.id.et_debug_custom_anim);
        mRcv = findViewById(R.id.rcv_nav_record);
        // Rows are stacked vertically, and nested scrolling is turned off for this list.
        mRcv.setLayoutManager(new LinearLayoutManager(this));
        mRcv.setNestedScrollingEnabled(false);
        mRcv.setHasFixedSize(true);
    }

    private void initData() {
        DebugLocationConfig config = DebugTools.getDebugLocationConfig(this);
        mEtInterval.setText(String.format("%d", config.getInterVal()));
        mEtFastInterval.setText(String.format("%d", config.getFastInterval()));
        mEtDisplacement.setText(String.format("%d", config.getDisplacement()));
        mCbDebug.setChecked(config.isDebugModel());
        mCbRawLocation.setChecked(config.isShowRawLocation());
        // Appending "" turns the stored int into text for the field.
        mEtCustomAnimDuration.setText(SharedPreferenceUtil.getCustomAnimationDuration(this) + "");

        // The adapter gets the record list and its upload and read states in one snapshot. It is
        // refreshed with a new snapshot only after a delete completes.
        recordAdapter = new DebugNavRecordAdapter(NavDataManager.getNavDebugList(), NavDataManager.getRecordUploadState(), NavDataManager.getReadState(), this);
        mRcv.setAdapter(recordAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each text field is read as a plain integer when the screen pauses. Empty or non-numeric
        // text keeps the previously saved value for that field.
        DebugLocationConfig current = DebugTools.getDebugLocationConfig(this);
        // Arguments go in the setter's order: debug flag, interval, fast interval, displacement,
        // raw-location flag.
        DebugTools.setDebugLocationConfig(this,
                mCbDebug.isChecked(),
                parseIntOr(mEtInterval, current.getInterVal()),
                parseIntOr(mEtFastInterval, current.getFastInterval()),
                parseIntOr(mEtDisplacement, current.getDisplacement()),
                mCbRawLocation.isChecked());

        // The animation duration gets the same fallback: bad text keeps the stored duration.
        SharedPreferenceUtil.setCustomAnimationDuration(this, parseIntOr(mEtCustomAnimDuration, SharedPreferenceUtil.getCustomAnimationDuration(this)));
    }

    /**
     * The text is trimmed before parsing, so " 250 " gives 250 and "-5" gives -5. Empty text,
     * "2.5" or a number outside int range throws NumberFormatException and returns the fallback.
     */
    private static int parseIntOr(EditText editText, int fallback) {
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public void onExportData(String name) {
        // onStart runs on the calling thread as soon as subscribeWith subscribes, before the io
        // work begins, so the dialog is showing while the export runs.
        disposables.add(createExportObservable(name).subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            protected void onStart() {
                super.onStart();
                initProgressDialog();
                progressDialog.setMessage("Export " + name + " navigation data");
                progressDialog.show();
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                // An exception thrown by NavDataManager.exportData inside Observable.create lands
                // here instead of in onNext.
                progressDialog.dismiss();
                Toast.makeText(GarveVelNavDebugActivity.this, "Export fail", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                Toast.makeText(GarveVelNavDebugActivity.this, "Export success", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    public void onPlayRecord(String name, boolean fromImportRecord) {

    }

    @Override
    public void deleteRecord(String recordName) {
        // Same progress and toast flow as export, except that the list is refreshed on completion.
        disposables.add(createDeleteRecordObservable(recordName).subscribeWith(new DisposableObserver<Boolean>() {
            @Override
            protected void onStart() {
                super.onStart();
                initProgressDialog();
                progressDialog.setMessage("Delete " + recordName + " navigation data");
                progressDialog.show();
            }

            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                Toast.makeText(GarveVelNavDebugActivity.this, "Delete success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                progressDialog.dismiss();
                Toast.makeText(GarveVelNavDebugActivity.this, "Delete fail", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
                // The list is refreshed only on success. After an error it keeps showing the old
                // records.
                recordAdapter.setNavRecord(NavDataManager.getNavDebugList(), NavDataManager.getRecordUploadState(), NavDataManager.getReadState());
            }
        }));
    }

    @Override
    public void deleteRecords(List<String> records) {

    }

    /**
     * Cold observable: exportData runs only on subscription, on Schedulers.io(), and results are
     * delivered on the Android main thread.
     */
    private Observable<Boolean> createExportObservable(String name) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Throwable {
                NavDataManager.exportData(name);
                emitter.onNext(true);
                emitter.onComplete();

            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Built the same way as the export observable, with NavDataManager.deleteRecord as the io
     * work.
     */
    private Observable<Boolean> createDeleteRecordObservable(String recordName) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Throwable {
                NavDataManager.deleteRecord(recordName);
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispose() ends pending export and delete callbacks, so they cannot touch the dialog or
        // toasts after the screen is gone. A dialog still showing is dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        disposables.dispose();
    }

    /**
     * Creates the dialog once. Later export and delete operations reuse it and replace its
     * message.
     */
    void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
    }
}
