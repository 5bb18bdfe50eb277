/*
 * Gathers the current location and compass readings into a saved-data model, shows them row by
 * row, and stores the model on Save. When the view is created, a delayed RELOAD message starts
 * collectDataToSave. That method fills curModel from the location, then chains the address lookup
 * and the altitude lookup. Each value becomes an Info row that append queues on the main-thread
 * handler with a growing delay. finishAppend queues FINISH after the last row, which re-enables
 * the buttons and keeps the model. Save inserts the record and, when a screenshot is wanted, asks
 * the parent map or picture fragment for a bitmap, then updates the record and writes the image.
 */
package compet.gpscompass.fragments.page;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import common.binder.Bind;
import common.binder.BindClick;
import common.gui.BaseFragment;
import common.util.I;
import common.util.ViewU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.SavedDataManager;
import compet.gpscompass.database.SavedDataModel;
import compet.gpscompass.fragments.base.OnMapFragment;
import compet.gpscompass.fragments.base.OnPictureFragment;
import compet.gpscompass.models.Info;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

import java.util.List;

import service.location.LocationEx;
import service.location.LocationU;

@Bind(R.layout.frag_save_data)
public class SaveDataFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
	
	/**
	 * Handler message codes: APPEND shows one Info row, FINISH ends a reading, and RELOAD starts a
	 * new one.
	 */
	private static final int APPEND = 0;
	private static final int FINISH = 1;
	private static final int RELOAD = 2;
	@Bind(R.id.tv_data) private TextView tvData;
	@Bind(R.id.tv_reading) private TextView tvReading;
	@Bind(R.id.pb_loading) private ProgressBar pbLoading;
	@Bind(R.id.rv_container) private ScrollView rvContainer;
	@Bind(R.id.cb_save_screen) private CheckBox cbSaveScreen;
	@Bind(R.id.btnOk) private Button btnOk;
	@Bind(R.id.btn_reset) private Button btnReset;
	@Bind(R.id.btnCancel) private Button btnCancel;
	
	// Store data.
	private MainActivityInf mRoot;
	/**
	 * Running delay in ms for the next queued row; each append adds 60, and only Read again resets
	 * it to 0.
	 */
	private long curDelayTime;
	/**
	 * Cleared by collectDataToSave when any value is missing; FINISH reads it for the status text
	 * and then sets it back to true for the next reading.
	 */
	private boolean isReadEverythingOk = true;
	private LocationEx location;
	private Info compassInfo;
	/**
	 * Set by finishAppend and cleared by Read again; while null, OK leaves the page without
	 * saving.
	 */
	private SavedDataModel saveModel;
	/**
	 * Created once and reused by every reading, so an altitude found earlier is kept and not
	 * searched again.
	 */
	private SavedDataModel curModel;
	private I okCallback;
	/**
	 * Bound to the main looper, so every view change below runs on the UI thread, whichever thread
	 * calls append or finishAppend.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case APPEND:
					Info info = (Info) msg.obj;
					if(info == null) {
						return;
					}
					// The status line names the key of the row being shown.
					tvReading.setText(String.format(S.numberFormatLocale, mContext.getString(R.string.msg_read_data), info.key));
					info.decorate(tvData);
					// Keeps the newest row in view as rows arrive.
					rvContainer.fullScroll(View.FOCUS_DOWN);
					break;
				case FINISH:
					tvReading.setText(isReadEverythingOk ? R.string.msg_done : R.string.msg_somedata_has_not_been_read);
					isReadEverythingOk = true;
					pbLoading.setVisibility(View.GONE);
					btnCancel.setEnabled(true);
					btnReset.setEnabled(true);
					btnOk.setEnabled(true);
					break;
				case RELOAD:
					collectDataToSave();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Use via {@link #newInstance(LocationEx, Info)}.
	 */
	public SaveDataFragment(){}
	
	/**
	 * The values go straight into fields; with a null location, collectDataToSave returns at once
	 * and no reading ever finishes.
	 */
	public static SaveDataFragment newInstance(LocationEx location, Info compassInfo) {
		SaveDataFragment frag = new SaveDataFragment();
		frag.location = location;
		frag.compassInfo = compassInfo;
		return frag;
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity must implement MainActivityInf, or this cast throws.
		mRoot = (MainActivityInf)getActivity();
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		setupToolbar();
		btnReset.setVisibility(View.VISIBLE);
		btnReset.setText(R.string.read_again);
		btnOk.setText(R.string.save);
		btnCancel.setEnabled(true);
		// Save and Read again stay disabled until the first FINISH message, so a half-read model
		// cannot be saved.
		btnReset.setEnabled(false);
		btnOk.setEnabled(false);
		collectDataDelayed();
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void collectDataDelayed() {
		Message msg = new Message();
		msg.what = RELOAD;
		// The 100 ms delay queues the reading after the view setup; the handler then runs
		// collectDataToSave on the main thread.
		handler.sendMessageDelayed(msg, 100L);
	}
	
	@Override
	public void setupToolbar() {
		Toolbar toolbar = mRoot.getToolbar();
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				doBack();
			}
		});
		toolbar.setTitle(R.string.gather_data);
		// Clears items left by the previous page; this page adds none, and onMenuItemClick handles
		// nothing.
		toolbar.getMenu().clear();
		toolbar.setOnMenuItemClickListener(this);
	}
	
	public void append(Info info) {
		Message msg = new Message();
		msg.what = APPEND;
		msg.obj = info;
		// Rows are spaced 60 ms apart: three appends from 0 are shown at 60, 120 and 180 ms.
		curDelayTime += 60;
		handler.sendMessageDelayed(msg, curDelayTime);
	}
	
	/**
	 * FINISH lands 60 ms after the last row, so the status and buttons change once every row is
	 * shown; ten rows at 600 ms give FINISH at 660 ms.
	 */
	public void finishAppend(SavedDataModel storeModel) {
		this.saveModel = storeModel;
		Message msg = new Message();
		msg.what = FINISH;
		handler.sendMessageDelayed(msg, curDelayTime + 60);
	}
	
	@BindClick(R.id.btnCancel) private void onBtnCancelClick() {
		doBack();
	}
	
	@BindClick(R.id.btn_reset) private void onBtnResetClick() {
		// Pressing OK before this new reading finishes then just leaves without saving.
		saveModel = null;
		// Starting again from 0 keeps the new rows from waiting behind the old reading's offsets.
		curDelayTime = 0;
		tvData.setText("");
		tvReading.setText("");
		pbLoading.setVisibility(View.VISIBLE);
		collectDataDelayed();
	}
	
	@BindClick(R.id.btnOk) private void onBtnOkClick() {
		if(saveModel != null) {
			btnOk.setText(R.string.msg_saving);
			saveDataAndDoBack(saveModel);
		} else {
			doBack();
		}
	}
	
	/**
	 * The record is inserted first, with its save time. When a screenshot is wanted, it is updated
	 * again once the bitmap arrives, with the image name set.
	 */
	private void saveDataAndDoBack(SavedDataModel saveModel) {
		// The save time is stamped just before the insert.
		saveModel.setSaveTime(System.currentTimeMillis());
		try {
			SavedDataManager.getIns().insert(null, saveModel);
		} catch(Exception ex) {
			if(U.debug) {
				U.logex(this, ex);
			}
			// Nothing was saved: the page stays open to try again or cancel.
			btnOk.setText(R.string.save);
			// Puts back the label that was switched to the saving text.
			ViewU.toast(mContext, true, R.string.msg_could_not_save_data);
			return;
		}
		
		// No need to save screenshot
		if(!cbSaveScreen.isChecked()) {
			if(okCallback != null) {
				okCallback.run(null);
			}
			setResult(true, null).doBack();
			return;
		}
		// Have to save screenshot, find a fragment/view to save 
		saveModel.setImgName();

		// First check whether is on map fragment?
		if(U.isUsableObject(mParent, OnMapFragment.class)) {
			((OnMapFragment)mParent).getViewBitmap(new I(){
				@Override public void run(Object obj) {
					// Save info & image on disk
					try {
						SavedDataManager.getIns().update(null, saveModel);
					} catch(IllegalAccessException ex) {
						if(U.debug) {
							U.logex(this, ex);
						}
						ViewU.toast(mContext, true, R.string.msg_could_not_save_data);
						setResult(false, null).doBack();
						return;
					}

					// A null bitmap writes no file, but the record has already been updated with
					// its image name.
					Bitmap bitmap = (Bitmap)obj;
					if(bitmap != null) {
						S.saveBitmap(mContext, bitmap, saveModel.getImgName());
					}
					if(okCallback != null) {
						okCallback.run(null);
					}
					setResult(true, null).doBack();
				}
			});
		}
		
		// Or on picture fragment
		if(U.isUsableObject(mParent, OnPictureFragment.class)) {
			((OnPictureFragment)mParent).getViewBitmap(new I(){
				@Override public void run(Object obj) {
					// Save info & image on disk
					try {
						SavedDataManager.getIns().update(null, saveModel);
					} catch(IllegalAccessException ex) {
						if(U.debug) {
							U.logex(this, ex);
						}
						ViewU.toast(mContext, true, R.string.msg_could_not_save_data);
						setResult(false, null).doBack();
						return;
					}

					Bitmap bitmap = (Bitmap)obj;
					if(bitmap != null) {
						S.saveBitmap(mContext, bitmap, saveModel.getImgName());
					}
					if(okCallback != null) {
						okCallback.run(null);
					}
					setResult(true, null).doBack();
				}
			});
		}
	}
	
	/**
	 * Collect current address. Reuse the model's address if it is known, otherwise search it.
	 */
	private void collectAddress(SavedDataModel model, LatLng latLng, I callback) {
		// Without coordinates there is nothing to look up, so "?" is reported at once.
		if(latLng == null) {
			if(callback != null) {
				callback.run("?");
			}
			return;
		}
		// A known address from the model is reused; "?" or blank starts the asynchronous geocoder
		// lookup.
		if(!"?".equals(model.getAddress()) && !U.isWhite(model.getAddress())) {
			if(callback != null) {
				callback.run(model.getAddress());
			}
			return;
		}
		LocationU.searchAddressAsyncWithGeocoder(mContext, latLng, new I() {
			@Override public void run(Object obj) {
				@SuppressWarnings("unchecked")
				List<LocationEx> locations = (List<LocationEx>) obj;
				String textAddress = "?";
				// The first result is used; a null or empty list gives "?".
				if(locations != null && locations.size() > 0) {
					textAddress = locations.get(0).address;
				}
				if(callback != null) {
					callback.run(textAddress);
				}
			}
		});
	}
	
	/**
	 * Collect current altitude. Reuse the model's altitude if it is known, otherwise search it.
	 */
	private void collectAltitude(SavedDataModel model, LatLng latLng, I callback) {
		// Follows the same pattern as collectAddress, but uses the altitude lookup.
		if(latLng == null) {
			if(callback != null) {
				callback.run("?");
			}
			return;
		}
		if(!"?".equals(model.getAltitude()) && !U.isWhite(model.getAltitude())) {
			callback.run(model.getAltitude());
			return;
		}
		LocationU.searchAltitudeAsync(latLng.latitude, latLng.longitude, new I() {
			@Override public void run(Object obj) {
				LocationEx[] locations = (LocationEx[]) obj;
				String textAltitude = "?";
				if(locations != null && locations.length != 0) {
					// The altitude becomes text by string concatenation, e.g. 12.5 gives "12.5".
					textAltitude = "" + locations[0].alt;
				}
				callback.run(textAltitude);
			}
		});
	}
	
	/**
	 * Try to get all latlng data and update to models. Because data needs to be collected parallel, use callback function.
	 * See {@link LocationU#searchAddressAsyncWithGeocoder(Context, LatLng, I)} and 
	 * {@link LocationU#searchAltitudeAsync(double, double, I)} for more information about latlng parallel data.
	 */
	public void collectDataToSave() {
		if(location == null) return;
		if(curModel == null) {
			curModel = new SavedDataModel();
		}
		boolean hasLatLng = location.latLng != null;
		LatLng latLng = hasLatLng ? location.latLng : null;
		final Info compassInfo = this.compassInfo;
		
		// A blank location address becomes "?" so that collectAddress searches for it.
		curModel.setAddress(U.isWhite((location.address)) ? "?" : location.address);
		curModel.setLatitude(hasLatLng ? latLng.latitude + "" : "?");
		curModel.setLongitude(hasLatLng ? latLng.longitude + "" : "?");
		// An altitude from an earlier reading is kept; blank becomes "?" so collectAltitude
		// searches for it.
		if(U.isWhite(curModel.getAltitude())) {
			curModel.setAltitude("?");
		}
		curModel.updateCompassInfo(compassInfo);
		
		// Nesting the altitude lookup inside the address callback fixes the row order as address,
		// latitude, longitude, altitude, the four directions, then warnings, because append delays
		// follow call order.
		collectAddress(curModel, latLng, new I() {
			@Override public void run(Object obj) {
				String address = (String)obj;
				curModel.setAddress(address);
				append(new Info(mContext.getString(R.string.address)).addNode(new Info(null, address)));
				append(new Info(mContext.getString(R.string.latitude)).addNode(new Info(null, curModel.getLatitude())));
				append(new Info(mContext.getString(R.string.longitude)).addNode(new Info(null, curModel.getLongitude())));
				
				collectAltitude(curModel, latLng, new I() {
					@Override public void run(Object obj) {
						String altitude = (String) obj;
						curModel.setAltitude(altitude);
						append(new Info(mContext.getString(R.string.altitude)).addNode(new Info(null, altitude)));
						
						append(curModel.getNorthInfo());
						append(curModel.getEastInfo());
						append(curModel.getSouthInfo());
						append(curModel.getWestInfo());
						
						// Each missing value clears the flag and adds a warning row, so FINISH
						// shows the some-data-not-read message.
						if("?".equals(curModel.getLatitude()) || U.isWhite(curModel.getLatitude())) {
							isReadEverythingOk = false;
							append(new Info(mContext.getString(R.string.warning), mContext.getString(R.string.msg_could_not_get_lattitude)));
						}
						if("?".equals(curModel.getLongitude()) || U.isWhite(curModel.getLongitude())) {
							isReadEverythingOk = false;
							append(new Info(mContext.getString(R.string.warning), mContext.getString(R.string.msg_could_not_get_longitude)));
						}
						if("?".equals(curModel.getAddress()) || U.isWhite(curModel.getAddress())) {
							isReadEverythingOk = false;
							append(new Info(mContext.getString(R.string.warning), mContext.getString(R.string.msg_could_not_get_address)));
						}
						if("?".equals(curModel.getAltitude()) || U.isWhite(curModel.getAltitude())) {
							isReadEverythingOk = false;
							append(new Info(mContext.getString(R.string.warning), mContext.getString(R.string.msg_could_not_get_altitude)));
						}
						// Hands over curModel itself; a later reading mutates the same object.
						finishAppend(curModel);
					}
				});
			}
		});
	}
	
	/**
	 * Run with null after a successful save, before the page closes.
	 */
	public void setOkCallback(I okCallback) { this.okCallback = okCallback; }
	
	@Override protected int fragLayoutId() { return R.layout.frag_container; }
	@Override protected int fragContainerId() { return R.id.frag_container; }
	
	@Override protected int enterAnimationId() { return R.anim.enter_right_to_left; }
	
	@Override protected int exitAnimationId() { return R.anim.exit_right_to_left; }
	
	@Override public boolean onMenuItemClick(MenuItem item) { return false; }
}
