/*
 * Coordinates one multi-drop delivery run: it polls a REST endpoint on a timer, merges the
 * returned schedule into the device database, rebuilds the in-memory drop list from that database,
 * and keeps the drop list and drop screens and navigation in step with it. Poll results pass from
 * a background task into the database, then back into _multiDropData on the UI thread, where
 * fragments read them. User actions and server messages change drops through async write tasks
 * that retry on failure and feed successful writes back into the in-memory list. setMainActivity
 * must be called before start, and onPause/onResume stop and restart polling and the broadcast
 * receiver.
 */
package com.telmevik.mindermobile.readyminder.multidrop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.CoreDeliveryRequest;
import com.telmevik.mindermobile.core.CoreFunctionsHandler;
import com.telmevik.mindermobile.core.CoreMobileMessage;
import com.telmevik.mindermobile.core.CoreMobileMessage.MessageType;
import com.telmevik.mindermobile.core.ReceiptPrintout;
import com.telmevik.mindermobile.core.RestWebServiceHandler;
import com.telmevik.mindermobile.core.RestWebServiceResult;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.readyminder.ReadyMinderDeliveryData;

import java.util.Date;
import java.util.List;

/**
 * Application coordinator - polls web service and manages state
 */
public class MultiDropController implements CoreFunctionsHandler, Parcelable {
	/**
	 * Supplies the context, settings, fragment switching and dialogs for every UI and database
	 * operation; it is not parcelled, so it must be set again after the controller is restored
	 * from a Parcel.
	 */
	private MainActivity mainActivity;
	/**
	 * Replaced wholesale with an empty object when today's schedule is not found on the device, so
	 * other code should read it through getMultiDropData rather than keep a reference.
	 */
	private MultiDropData _multiDropData; // all drop data for one multi-drop message
	/**
	 * Non-null while a poll task is pending or running; refreshDropList checks it to avoid
	 * starting a second task, and both onPostExecute and onPause clear it.
	 */
	private CheckForDropListServiceTask dropListServiceTask;
	/**
	 * Non-null means polling is scheduled; pollForDrops returns early while it is set, and onPause
	 * clears it so onResume can start a new loop.
	 */
	private Handler dropPollHandler;
	private MultiDropDropListFragment dropListFragment;
	private MultiDropDropFragment dropFragment;
	private BroadcastReceiver localBroadcastReceiver;
	private DropCheckRunnable dropCheckRunnable;
	/**
	 * Shared by both database write tasks, so failures of drop and header writes count towards the
	 * same limit; any successful write resets it to zero.
	 */
	private int dbWriteRetries = 0;
	private String baseServiceUrl;
	boolean demoMode = false;
	/**
	 * Cached header image sent with each delivery note; while it is null each poll asks the server
	 * for the image.
	 */
	private String deliveryNoteHeaderImage = null;
	private boolean _moduleCompleted = false;
	/**
	 * Set by start so that the first background poll reuses the data passed to the constructor
	 * instead of calling the server.
	 */
	private boolean _initialPoll = false;
	/**
	 * Together with the next field, remembers the confirmation dialog that is open so onResume can
	 * show it again; both are cleared only when the user taps OK.
	 */
	private int mConfirmationMessageResourceShown = 0;
	private ConfirmationMessageType mConfirmationMessageTypeShown = ConfirmationMessageType.NONE;

	public MainActivity.PrinterTypes getPrinterType() { return mainActivity.getPrinterType(); }
	public boolean getUseHealthAndSafety() { return mainActivity.getUseHealthAndSafety(); }
	public boolean getDefaultSignatureNames() { return mainActivity.getDefaultSignatureNames(); }
	public String getHealthAndSafetyTerms() { return mainActivity.getHealthAndSafetyTerms(); }

	/**
	 * The cast means only a MainActivity may be passed; any other Activity throws
	 * ClassCastException.
	 */
	public void setMainActivity(Activity activity) {
		this.mainActivity = (MainActivity) activity;
	}
	
	private enum ConfirmationMessageType {
		NONE,
		DELIVERYLIST_CHANGED,
		DELIVERY_PAUSED,
	}
	
	public MultiDropController(String baseServiceUrl, MultiDropData multiDropData) {
		this.baseServiceUrl = baseServiceUrl;
		_multiDropData = multiDropData;
	}
	
	// standard getters

	MultiDropDropListData getDropList() { return getMultiDropData().Drops; }
	
	MultiDropData getMultiDropData() { return _multiDropData; }
	
	/**
	 * Registers the receiver and starts the poll loop; mainActivity must already be set, because
	 * the context and demo mode are read from it.
	 */
	public void start() {
		dropListFragment = new MultiDropDropListFragment();	
		demoMode = mainActivity.demoMode != MainActivity.DemoMode.NONE;
		
		registerReceiver();
		loadSettingsFromDb();
		_initialPoll = true;
		
		this.pollForDrops();
	}
	
	/**
	 * Each drop gets its own timestamp and its own async write; drops with TimeArrivedPlant set
	 * are then left out of the in-memory list on the next sync from the database.
	 */
	public void markAllDeliveriesAsArrivedAtPlant() {
		MultiDropDropData drop;
		for (int i = 0; i < _multiDropData.Drops.size(); i++) {
			drop = _multiDropData.Drops.get(i);
			drop.TimeArrivedPlant = new Date();
			writeMultiDropDropToDatabase(drop);
		}
	}
	
	/**
	 * A fragment is created and filled only when none exists; the panel is replaced only if the
	 * drop list is not already on screen, so repeated calls do not reload it.
	 */
	public void showDropList() {
		if (dropListFragment == null) {
			dropListFragment = new MultiDropDropListFragment();
			syncDropListFragment();
		}
		if (!this.mainActivity.isUserInTheReadyMinderMultiDropDropList()) {
			this.mainActivity.replaceFragmentPanel(dropListFragment);			
		}
	}
	
	// called back from the drop list fragment, this method *switches to another fragment*,
	// hence the controller holds a reference to this one
	void dropSelected(MultiDropDropData drop) {
		// A new fragment is built for every selection; it is kept in dropFragment so later polls
		// and messages can refresh or close the drop on screen.
		this.dropFragment = new MultiDropDropFragment();
		this.dropFragment.setController(this);
		this.dropFragment.setDrop(drop);
		this.mainActivity.replaceFragmentPanel(this.dropFragment);
	}
	/**
	 * The displayed fragment may hold a different object with the same DropId after a sync, so
	 * both copies are updated to keep the screen and the list in agreement.
	 */
	private void setDropPaused(MultiDropDropData drop, boolean paused) {
		drop.IsPaused = paused;
		if (dropFragment != null && this.dropFragment.getDrop().DropId == drop.DropId) {
			dropFragment.getDrop().IsPaused = paused;
		}
	}
	/**
	 * The status is set in memory first, then written asynchronously, and navigation is updated at
	 * once without waiting for the write.
	 */
	void setDropStatus(MultiDropDropData drop, MultiDropDropData.MultiDropDropStatus statusId) {
		drop.SetDropStatus(statusId);
		writeMultiDropDropToDatabase(drop);
		updateTomTomNavigation();
	}
	
	/**
	 * The destination is the site of the drop on screen when that drop is on route, or the plant
	 * when the whole run is on route back to the plant; in every other case both coordinates stay
	 * 0.
	 */
	void updateTomTomNavigation() {
		double destinationLatitude = 0;
		double destinationLongitude = 0;
		
		if (mainActivity.isUserInAReadyMinderMultiDropDrop()) {
			// When the user is on a drop screen, dropFragment is expected to be set, because the
			// drop is read from it without a null check.
			MultiDropDropData drop = dropFragment.getDrop();
			if (drop.GetDropStatus() == MultiDropDropData.MultiDropDropStatus.OnRoute) {
				destinationLongitude = drop.SiteLongitude;
				destinationLatitude = drop.SiteLatitude;
			}
		} else {
			MultiDropData multiDropData = getMultiDropData();
			if (multiDropData.GetMultiDropStatus() == MultiDropData.MultiDropStatus.OnRoutePlant) {
				destinationLongitude = multiDropData.PlantLongitude;
				destinationLatitude = multiDropData.PlantLatitude;
			}
		}
		mainActivity.truckOnRoute(destinationLatitude, destinationLongitude);
	}
	
	/**
	 * Creates a new receiver each time; onPause unregisters the current one and onResume registers
	 * a fresh one, so calls must alternate to avoid a second registration.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("BINCONTENTSBUTTONCLICKED");		
		localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent trigger) {
				String instruction = trigger.getAction();
				// The filter admits only BINCONTENTSBUTTONCLICKED, so the switch has a single
				// case.
				switch(instruction) {
				case "BINCONTENTSBUTTONCLICKED":
					showBinContentsDialog();
					break;
				}	
			}
		};
		LocalBroadcastManager.getInstance(this.getBaseContext()).registerReceiver(
				localBroadcastReceiver,
			      filter);
	}	
	private void showBinContentsDialog() {
		// The dialog is built from the current multi-drop data, so it shows the bins as of the
		// most recent sync.
		DialogFragment newFragment = MultiDropBinContentsFragment.newInstance(getMultiDropData());
	    newFragment.show(this.mainActivity.getSupportFragmentManager(), "multiDropDropDialog");	
	}

	void showToast(String message) {
		this.mainActivity.showToast(message);
	}
	
	public void showBinContentsButton(boolean show) {
		this.mainActivity.showBinContentsButton(show);		
	}
	
	public void setBinContentsButton(String text) {
		this.mainActivity.setBinContentsButton(text);		
	}
	
	/**
	 * Checks that no other drop is in progress and, when a strict sequence applies, that this drop is next in sequence
	 */
	com.telmevik.mindermobile.core.Result CanStartDrop(MultiDropDropData drop) {
		
		// An empty message means success; the checks run in order, so when both fail the sequence
		// error overwrites the in-progress error.
		String errorMessage = "";
		if (getDropInProgress(getDropList()) != null) {
			errorMessage = "ANOTHERJOBINPROGRESS";
		}
		if (getMultiDropData().StrictDropSequence && !IsNextDropInSequence(drop, getDropList())) {
			errorMessage = "JOBSEQUENCE";
		}
		com.telmevik.mindermobile.core.Result result = new com.telmevik.mindermobile.core.Result();
		result.ErrorMessage = errorMessage;
		result.Success = errorMessage.isEmpty();
		return result;
	}
	
	/**
	 * Must be called after CanStartDrop
	 */
	void startDrop(MultiDropDropData drop) {
		// Callers are expected to have checked CanStartDrop first; this method does no checks. It
		// sets the drop on route and the whole run to in progress, each saved by its own async
		// write.
		drop.TimeStartJob = new Date();
		setDropStatus(drop, MultiDropDropData.MultiDropDropStatus.OnRoute);
		this._multiDropData.SetMultiDropStatus(MultiDropData.MultiDropStatus.InProgress);
		writeMultiDropToDatabase(this._multiDropData);
	}	
	
	void deselectDrop(MultiDropDropData drop) {
		// Clearing TimeStartJob keeps a poll from moving this drop back on route, because that
		// only happens to pending drops that still have a start time.
		drop.TimeStartJob = null;
		setDropStatus(drop, MultiDropDropData.MultiDropDropStatus.Pending);
	}
	
	void completeDrop(MultiDropDropData drop) {
		setDropStatus(drop, MultiDropDropData.MultiDropDropStatus.Completed);		
	}
	
	private Context getBaseContext() {
		return this.mainActivity.getBaseContext();
	}
	
	private void syncDropListFragment() {
		if (dropListFragment != null) {
			dropListFragment.syncList();
		}
	}
	

	// ***********************************
	// Start drop List Update Service Task
	// ***********************************

	void pollForDrops() {
		// Only one poll loop can exist; a second call while polling is active does nothing.
		if (dropPollHandler != null) {
			return;
		}
		dropPollHandler = new Handler();
		dropCheckRunnable = new DropCheckRunnable();
		// post runs the first check on the next pass of the main looper, without delay; later
		// checks reschedule themselves.
		dropPollHandler.post(dropCheckRunnable);	
	}
	void refreshDropList() {
		refreshDropList(false);
	}
	void refreshDropList(boolean silentMode) {
		// If a poll is already running, this request is dropped rather than queued, so its
		// silentMode is lost.
		if (dropListServiceTask == null) {
			dropListServiceTask = new CheckForDropListServiceTask();
			dropListServiceTask.setSilentMode(silentMode);
			dropListServiceTask.execute();
		}		
	}	

	private class DropCheckRunnable implements Runnable {
		@Override
		public void run() {
			// Demo mode never calls the service and does not reschedule itself, so only one check
			// runs per call to pollForDrops.
			if (demoMode) {
				if (!mainActivity.isUserInAReadyMinderMultiDropDrop()) {
					showDropList();
				}
				return;
			}
			refreshDropList();
			// onPause sets the handler to null, so a run already under way does not schedule
			// another.
			if (dropPollHandler != null) {
				// poll again in 5 minutes
				dropPollHandler.postDelayed(this, 300000L);
			}
		}		
	}

	/**
	 * Fetches or reuses the schedule off the UI thread, reconciles it with the device database,
	 * and hands the result to onPostExecute, which rebuilds the in-memory list and updates the
	 * screens.
	 */
	private class CheckForDropListServiceTask extends AsyncTask<String, Void, RestWebServiceResult> {
		// refreshDropList only starts this task when no other instance is running, so updates never overlap
	
		MultiDropDropListSyncData dropsAddedRemoved;
		boolean _silentMode = false;
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
	        mainActivity.setFeedbackSyncing(true);
	        // Created here but replaced in onPostExecute by the result of the database sync.
	        dropsAddedRemoved = new MultiDropDropListSyncData();
	        
		}				
		public void setSilentMode(boolean silentMode) {
			_silentMode = silentMode;			
		}
		@Override
		protected RestWebServiceResult doInBackground(String... uri) {			
			// Demo mode returns the in-memory data as a successful result and skips the database
			// reconciliation below.
			if (demoMode) {
				RestWebServiceResult demoResult = new RestWebServiceResult();
				demoResult.CallSuccessful = true;
				demoResult.ResultSuccessful = true;
				demoResult.ReturnObject = _multiDropData;
				return demoResult;
			}
			
			RestWebServiceResult resultWrapper = null;
			// at startup, use any multi-drop data already held by this instance
			MultiDropData resumeData = null;
			// Only the first poll after start takes this path; _initialPoll is cleared so every
			// later poll calls the server.
			if (_initialPoll && _multiDropData != null) {
				resultWrapper = new RestWebServiceResult();
				resultWrapper.CallSuccessful = true;
				resumeData = _multiDropData;
				// Setting _silentMode here means the first poll never shows the
				// delivery-list-changed dialog.
				_silentMode = true; // suppress message that delivery list has changed;
				_initialPoll = false;
			}
			MultiDropData multiDropData = resumeData;
			if (multiDropData == null) {
				// *** START GET MULTIDROP DATA FROM REST WEB SERVICE **** //
				Boolean headerImageRequired = deliveryNoteHeaderImage == null;
				try {
					// The request asks for the header image only when none is cached, which keeps
					// the large image out of most responses.
					CoreDeliveryRequest params = new CoreDeliveryRequest(getVehicleReg(), getDriverName(), getProductName(), headerImageRequired); 
					RestWebServiceHandler restHandler = new RestWebServiceHandler(baseServiceUrl);
					resultWrapper = restHandler.makeRestServiceCall("/api/ReadyMinder/CheckForDelivery", RestWebServiceHandler.RequestMethod.POST, params, ReadyMinderDeliveryData.class);						
				} catch (Exception e) { 
					resultWrapper = new RestWebServiceResult();				
					String msg = e.getMessage();
					if (msg != null) {
						resultWrapper.ErrorMessage = e.getMessage();					
						resultWrapper.ResultSuccessful = false;					
						// This message makes the task return before the database work;
						// onPostExecute still runs with this result.
						if (msg.equalsIgnoreCase("IGNORERESULT")) {
							return resultWrapper;
						}
					}
				}
				// A failed call returns before any database change, so local data stays as it was.
				if (resultWrapper.ResultSuccessful == false) {
					return resultWrapper;
				}
				ReadyMinderDeliveryData deliveryData = (ReadyMinderDeliveryData) resultWrapper.ReturnObject;
				
				
				// A successful call with no body, or without a multi-drop part, becomes an empty
				// MultiDropData, so the loops below run over empty lists.
				Boolean noDeliveryData = deliveryData == null;
				if (noDeliveryData) {
					deliveryData = new ReadyMinderDeliveryData();
				}
				multiDropData = deliveryData.MultiDrop;
				if(multiDropData == null) {
					multiDropData = new MultiDropData();
				}
				if (headerImageRequired) {
					//could be null
					if (multiDropData.DeliveryNoteHeaderImage != null) {
						deliveryNoteHeaderImage = multiDropData.DeliveryNoteHeaderImage;
					}
					if (multiDropData.ScheduleId > 0 && deliveryNoteHeaderImage == null) {
						// don't request again
						deliveryNoteHeaderImage = "";
					}
				}
				// Every poll stamps the cached image on the header and each drop, including drops
				// sent without it.
				multiDropData.DeliveryNoteHeaderImage = deliveryNoteHeaderImage;
				
				for (MultiDropDropData newDrop : multiDropData.Drops) {
					newDrop.DeliveryNoteHeaderImage = deliveryNoteHeaderImage;
				}
			}

			// create list drop statuses
			for (MultiDropDropData newDrop : multiDropData.Drops) {
				// Statuses arrive as integers; a drop that has left site but is still marked
				// pending is counted as completed.
				newDrop.SetDropStatus(MultiDropDropData.MultiDropDropStatus.getFromValue(newDrop.StatusId));
				if (newDrop.TimeLeftSite != null && newDrop.GetDropStatus() == MultiDropDropData.MultiDropDropStatus.Pending) {
					newDrop.SetDropStatus(MultiDropDropData.MultiDropDropStatus.Completed);					
				}
			}
			
			// open database
			MultiDropDatabaseHelper myDb = getMultiDropDbHelper();
			
			// ***********************************
			// DATA CLEAN UP
			// ***********************************
			
			// a) delete other multi-drops
			
			List<MultiDropData> multiDropRecords = myDb.getAllMultiDropRecords(false);
			// A ScheduleId of 0 means no schedule came back, so local schedules are kept rather
			// than all deleted.
			if (multiDropData.ScheduleId != 0) {
				for (MultiDropData multiDropRecord : multiDropRecords) {
					if (multiDropRecord.ScheduleId == multiDropData.ScheduleId) {
						continue;
					}
					myDb.deleteMultiDropRecord(multiDropRecord.ScheduleId);				
				} // next multi-drop record
			}
			// b) Check for deleted drops
			MultiDropData multiDropRecord = myDb.getMultiDropRecord(multiDropData.ScheduleId);
			if (multiDropRecord != null) {
				boolean isCleanUpRequired = false;
				for (MultiDropDropData dropRecord : multiDropRecord.Drops) {
					// Drops with writes waiting for the server are never deleted here, so device
					// changes not yet sent are not lost.
					if (dropRecord.PendingWriteToServer != 0) {
						continue;
					}
					// drops waiting at the plant (POD) or still open are removed once missing from the new dataset
					if ((multiDropRecord.getMultiDropType() == MultiDropData.MultiDropType.POD && dropRecord.TimeArrivedPlant != null) ||
						(dropRecord.TimeRejectedByClient == null && !dropRecord.isCompleted())) {
						if (multiDropData.Drops.getItemWithId(dropRecord.DropId) == null) {
							myDb.deleteMultiDropDropRecord(multiDropData.ScheduleId, dropRecord.DropId);
							isCleanUpRequired = true;
						}
					}
				}
				// The record is read again after deletions so that the bin and product checks
				// below see the current rows.
				if (isCleanUpRequired) {
					// refresh following delete
					multiDropRecord = myDb.getMultiDropRecord(multiDropData.ScheduleId);	
					isCleanUpRequired = false;
				}
				// c) Check for bins no longer in the spec
				for (MultiDropBinData binRecord : multiDropRecord.Bins) {
					if (multiDropData.Bins.getItemWithId(binRecord.BinId) == null) { // deleted
						boolean isBinInUse = false;
						for (MultiDropDropData drop : multiDropRecord.Drops) {
							for (MultiDropDropBinData dropBin : drop.DropBins) {
								if (dropBin.BinId == binRecord.BinId) {
									isBinInUse = true;
									break;
								}						
							}
							if (isBinInUse) {
								break;
							}
						}
						if (!isBinInUse) {
							myDb.deleteMultiDropBinRecord(multiDropData.ScheduleId, binRecord);
							isCleanUpRequired = true;
						}
					}
				}
				if (isCleanUpRequired) {
					// refresh following delete
					multiDropRecord = myDb.getMultiDropRecord(multiDropData.ScheduleId);	
					isCleanUpRequired = false;
				}
				// d) Check for products no longer in the spec
				for (MultiDropProductData productRecord : multiDropRecord.Products) {
					if (multiDropData.Products.getItemWithId(productRecord.ProductId) == null) { // deleted
						boolean isProductInUse = false;
						for (MultiDropBinData bin : multiDropRecord.Bins) {
							if (bin.ProductId == productRecord.ProductId) {
								isProductInUse = true;
								break;
							}
						}
						if (!isProductInUse) {
							myDb.deleteMultiDropProductRecord(multiDropData.ScheduleId, productRecord);
							isCleanUpRequired = true;
						}
					}
				}
				if (isCleanUpRequired) {
					// refresh following delete
					multiDropRecord = myDb.getMultiDropRecord(multiDropData.ScheduleId);	
				}				
			}
			// ***********************************
			// END OF DATA CLEAN UP
			// ***********************************
			
			// save multi-drop header record
			if (multiDropData.ScheduleId != 0) {
				// A new schedule is inserted and read back so that the drop merge below has a
				// record from the database.
				if (multiDropRecord == null) {
					myDb.insertOrUpdateMultiDropRecord(multiDropData);
					multiDropRecord = myDb.getMultiDropRecord(multiDropData.ScheduleId);
				} else {
					// Only the sequence rule and plant coordinates are compared; the header is
					// written back only when one of them differs.
					boolean recordUpdated = false;
					if (multiDropRecord.StrictDropSequence != multiDropData.StrictDropSequence) {
						recordUpdated = true;
					}
					multiDropRecord.StrictDropSequence = multiDropData.StrictDropSequence;
					if (multiDropRecord.PlantLatitude != multiDropData.PlantLatitude) {
						recordUpdated = true;
					}
					multiDropRecord.PlantLatitude = multiDropData.PlantLatitude;
					if (multiDropRecord.PlantLongitude != multiDropData.PlantLongitude) {
						recordUpdated = true;
					}
					multiDropRecord.PlantLongitude = multiDropData.PlantLongitude;
					if (recordUpdated) {
						myDb.insertOrUpdateMultiDropRecord(multiDropRecord);
						// the local record object already holds the changes, so no refresh required
					}
				}
			}
			// loop round bins and save them
			for (MultiDropBinData newBin : multiDropData.Bins) {
				myDb.insertOrUpdateMultiDropBinRecord(multiDropData.ScheduleId, newBin);
			}
			// loop round products and save them
			for (MultiDropProductData newProduct : multiDropData.Products) {
				myDb.insertOrUpdateMultiDropProductRecord(multiDropData.ScheduleId, newProduct);
			}
			
			// marry loaded drops (even if new)
			boolean dropMovedOnRoute = false;
			for (MultiDropDropData newDrop : multiDropData.Drops) {	
				// Each server drop is matched by DropId against the stored record.
				MultiDropDropData updatedDrop = multiDropRecord.Drops.getItemWithId(newDrop.DropId);
				if (updatedDrop == null) {
					// A drop not yet on the device is inserted and read back, so the bin merge
					// below works on the stored copy.
					myDb.insertOrUpdateMultiDropDropRecord(newDrop, null);
					MultiDropData updatedMultiDropData = myDb.getMultiDropRecord(multiDropData.ScheduleId);					
					updatedDrop = updatedMultiDropData.Drops.getItemWithId(newDrop.DropId);
				} else if (updatedDrop.PendingWriteToServer <= 1) {
					
					// recordUpdated records whether anything changed, so an unchanged drop causes
					// no database write.
					boolean recordUpdated = false;
					if (updatedDrop.DropSequence != newDrop.DropSequence) {
						recordUpdated = true;
					}
					updatedDrop.DropSequence = newDrop.DropSequence;
					if (updatedDrop.TicketNum == null || !updatedDrop.TicketNum.equals(newDrop.TicketNum)) {
						recordUpdated = true;
					}
					updatedDrop.TicketNum = newDrop.TicketNum;
					if (!Utils.areDatesEqual(updatedDrop.TicketDate, newDrop.TicketDate)) {
						recordUpdated = true;
					}
					updatedDrop.TicketDate = newDrop.TicketDate;
					
					// A start time already set on the device wins over the server's value.
					if (updatedDrop.TimeStartJob == null && newDrop.TimeStartJob != null) {
						updatedDrop.TimeStartJob = newDrop.TimeStartJob;
						recordUpdated = true;
					}
					
					if (updatedDrop.DropNotes == null || !updatedDrop.DropNotes.equals(newDrop.DropNotes)) {
						recordUpdated = true;
					}
					updatedDrop.DropNotes = newDrop.DropNotes;
					
					if (updatedDrop.CustomerOrderNum == null || !updatedDrop.CustomerOrderNum.equals(newDrop.CustomerOrderNum)) {
						recordUpdated = true;
					}
					updatedDrop.CustomerOrderNum = newDrop.CustomerOrderNum;
					
					if (updatedDrop.SiteContact == null || !updatedDrop.SiteContact.equals(newDrop.SiteContact)) {
						recordUpdated = true;
					}
					updatedDrop.SiteContact = newDrop.SiteContact;					
					
					if (updatedDrop.SiteTelNum == null || !updatedDrop.SiteTelNum.equals(newDrop.SiteTelNum)) {
						recordUpdated = true;
					}
					updatedDrop.SiteTelNum = newDrop.SiteTelNum;
					
					
					// Like the start time, a rejection time the device already holds is never
					// replaced by the server's.
					if (updatedDrop.TimeRejectedByClient == null && newDrop.TimeRejectedByClient != null) {
						updatedDrop.TimeRejectedByClient = newDrop.TimeRejectedByClient;
						recordUpdated = true;
					}
					
					// a drop that has left site is treated as completed, whatever its stored status
					if ((updatedDrop.TimeLeftSite == null && newDrop.TimeLeftSite != null) ||
							(updatedDrop.TimeLeftSite != null && updatedDrop.GetDropStatus() == MultiDropDropData.MultiDropDropStatus.Pending)) {
						updatedDrop.SetDropStatus(MultiDropDropData.MultiDropDropStatus.Completed);
						if (newDrop.TimeLeftSite != null) {
							updatedDrop.TimeLeftSite = newDrop.TimeLeftSite;
						}
						recordUpdated = true;
					}
					
					if (recordUpdated) {
						getMultiDropDbHelper().insertOrUpdateMultiDropDropRecord(updatedDrop, null);
					}
					
				}
				
				for (MultiDropDropBinData newDropBin : newDrop.DropBins) {
					
					// keep the quantity already recorded on the device
					MultiDropDropBinData updatedDropBin = updatedDrop.DropBins.getItemWithId(newDropBin.BinId);
					// The server's bin rows are written over the stored ones, but the quantity
					// entered on the device is copied in first. For example, a stored ActualQty of
					// 4 replaces the server's value, while a stored -1 lets the server's value
					// through.
					if (updatedDropBin != null && updatedDropBin.ActualQty != -1) {
						// if it's -1, it was never stored on the device
						newDropBin.ActualQty = updatedDropBin.ActualQty;
					}

					myDb.insertOrUpdateMultiDropDropBinRecord(newDrop.ScheduleId, newDrop.DropId, newDropBin);
				}
				// re-fetch updated record in case of written data
				multiDropRecord = myDb.getMultiDropRecord(multiDropData.ScheduleId);
				// if no drop is in progress, move pending drops that already have a start time on route
				if (!dropMovedOnRoute && getDropInProgress(multiDropRecord.Drops) == null) {
					for (MultiDropDropData drop : multiDropRecord.Drops) {
						if (drop.TimeStartJob != null && drop.PendingWriteToServer == 0 && drop.GetDropStatus() == MultiDropDropData.MultiDropDropStatus.Pending) {
							drop.TimeStartJob = new Date();
							drop.SetDropStatus(MultiDropDropData.MultiDropDropStatus.OnRoute);
							writeMultiDropDropToDatabase(drop);
							dropMovedOnRoute = true;
							break;
						}
					}						
				}
			}	

			// In the initial-poll case this is a wrapper with only CallSuccessful set.
			return resultWrapper;
			
		}
		protected void onPostExecute(RestWebServiceResult resultWrapper) {
       	 	super.onPostExecute(resultWrapper);
       	 	try {

       	 		// CallSuccessful only sets the network indicator; the database sync below runs
       	 		// after success and failure alike.
       	 		if (resultWrapper.CallSuccessful) {
       	 			mainActivity.setNetworkOk();
	        		
					// A 403 status logs the user out and ends the update; the finally block still
					// clears the syncing indicator and the task reference.
					if (resultWrapper.StatusCode.equals("403")) {
	        			mainActivity.logOut();
	        			return;	        			
	        		}
				} else {
					
					mainActivity.setNetworkError();
	        	}

				// update the in-memory list with the drops stored on the device
				dropsAddedRemoved = syncInMemoryDataWithDeviceDb();
				// No drops and a Pending run ends the module; the dialogs, fragment sync and
				// navigation below are skipped.
				if (_multiDropData.Drops.size() == 0 && _multiDropData.GetMultiDropStatus() == MultiDropData.MultiDropStatus.Pending) {
					completeModule();
					return;
				}
				// Silent mode is set by the initial poll and by refreshes after a cancel or
				// redirect message.
				if (!_silentMode) {
					alertIfDropsAddedRemoved(dropsAddedRemoved);
					
				}
				syncDropListFragment();
				
				boolean isUserDoingADrop = mainActivity.isUserInAReadyMinderMultiDropDrop();
				MultiDropDropListData dropList = getDropList();
				MultiDropDropData drop = null;
				if (isUserDoingADrop) {
					// While the user is on a drop screen, dropFragment is expected to be set; its
					// drop has already been swapped by syncInMemoryDataWithDeviceDb when still
					// present.
					drop = dropFragment.getDrop();
				}							
				if (drop != null) {
					dropFragment.refresh();
				}
						
				// if the displayed drop is no longer in the list, take the user to the drop list
				Boolean isUserOnTheDrop = drop != null && dropList.getItemWithId(drop.DropId) != null;
				
				if (!isUserOnTheDrop) {
					showDropList();
				} 

				updateTomTomNavigation();
				
			} finally {  
				// Clearing dropListServiceTask here is what allows refreshDropList to start the
				// next poll.
				mainActivity.setFeedbackSyncing(false);
				dropListServiceTask = null;
			}
		}
	}

	/**
	 * Returns the first drop that reports itself in progress, in list order; null when the list is
	 * empty or none is.
	 */
	private MultiDropDropData getDropInProgress(MultiDropDropListData drops) {
		for (MultiDropDropData drop : drops) {
			if (drop.isInProgress()) {
				return drop;
			}
		}
		return null;
	}
	
	/**
	 * Finds the lowest DropSequence among pending drops and compares. With pending sequences 3, 5
	 * and 7, only the drop with sequence 3 passes. With no pending drops minSequence stays -1, so
	 * the result is true only for a drop whose DropSequence is -1.
	 */
	public boolean IsNextDropInSequence(MultiDropDropData drop, MultiDropDropListData drops) {
		int minSequence = -1;
		for (MultiDropDropData otherDrop : drops) {
			if (otherDrop.GetDropStatus() == MultiDropDropData.MultiDropDropStatus.Pending) {
				if (minSequence == -1 || otherDrop.DropSequence < minSequence) {
					minSequence = otherDrop.DropSequence;
				}
			}
		}
		return (drop.DropSequence == minSequence);
	}
	
	/**
	 * Builds a new helper on each call, keyed by the current vehicle, driver and product read from
	 * the activity.
	 */
	private MultiDropDatabaseHelper getMultiDropDbHelper() {
		return new MultiDropDatabaseHelper(
			this.getBaseContext(), 
			this.getVehicleReg(),
			this.getDriverName(),
			this.getProductName());		
	}
	
	/**
	 * True when any drop in the current list is in progress.
	 */
	private boolean hasIncompleteDrops() {
		for (MultiDropDropData drop: getDropList()) {
			if (drop.isInProgress()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first drop with the given id; the drop is found before removal so the list
	 * is not changed while it is being scanned.
	 */
	private void removeFromInMemoryDropList(int dropId) {
		MultiDropDropData drop = null;
		for (int i = 0; i < this.getDropList().size(); i++) {
			if (this.getDropList().get(i).DropId == dropId) {
				drop = this.getDropList().get(i);
				break;				
			}
		}
		if (drop != null) {
			this.getDropList().remove(drop);
		}
	}
	
	/**
	 * A drop with a matching DropId is replaced in place when it is a different object, keeping
	 * its position; otherwise the drop is appended and true is returned.
	 */
	private boolean addOrUpdateInMemoryDrop(MultiDropDropData newDrop) {
		// return true if not previously in the list
		
		MultiDropDropListData dropList = this.getDropList();
		boolean unique = true;
		for (int i = 0; i < dropList.size(); i++) {
			if (dropList.get(i).DropId == newDrop.DropId) {
				unique = false;
				if (dropList.get(i) != newDrop) {
					dropList.set(i, newDrop);
				}
				break;
			}
		}
		if (unique) {
			dropList.add(newDrop);
		}
		return unique;
	}
	
	private boolean hasDeliveries() {
		return getDropList().size() > 0;
	}
	
	String getVehicleReg() {
		return mainActivity.getVehicleReg();
	}
	
	public String getDriverName() {
		return mainActivity.getDriverName();
	}
	
	private String getProductName() {
		return mainActivity.getProductName();
	}
	
	protected boolean defaultSignatureNames() {
		return mainActivity.defaultSignatureNames;
	}
	
	@Override
	public void handleEtaUpdate(long eta, int deliveryId) {
		// ETA updates are not used here
	}
	
	/**
	 * Handle incoming stop/cancel/redirect/resume/detail change messages
	 */
	@Override
	public com.telmevik.mindermobile.core.Result handleMessage(CoreMobileMessage message) {

		// The result starts out as created by Result's constructor; the early return hands it back
		// unchanged and without a dialog when there is no activity or a message dialog is already
		// open.
		com.telmevik.mindermobile.core.Result clientResult = new com.telmevik.mindermobile.core.Result();
		if (mainActivity == null || mainActivity.isCoreMobileMessageShown()) {
			return clientResult;
		}
		
		MultiDropDropData drop = getDropList().getItemWithId(message.DeliveryId);
		
		MessageType messageType = message.getMessageType();
		
		
		// Stop and Resume act on a particular drop, so they fail when the id is not in the list;
		// Cancel and Redirect still cancel the trip when the drop is missing.
		if ((messageType == MessageType.Stop || messageType == MessageType.Resume)) {
			if (drop == null) {
				clientResult.Success = false;
				clientResult.ErrorMessage = "Delivery is not in the delivery list";
				return clientResult;
			}		
		}
		
		switch (messageType) {
			case Stop:
				// A server stop pauses without the paused confirmation, because the message dialog
				// below tells the user instead.
				pauseDrop(drop, false);
				writeMultiDropDropToDatabase(drop);
				break;
			case Resume:
				setDropPaused(drop, false);
				writeMultiDropDropToDatabase(drop);
				syncDropListFragment();
				break;
			case Cancel:
			case Redirect:
				this.mainActivity.cancelTrip();
				if (drop != null) {
					cancelDrop(drop);
					// After the module has completed, no refresh is started, so the finished run
					// does not poll again.
					if (!this._moduleCompleted) {
						refreshDropList(true);
					}
				}
				break;
			// Any detail change cancels the current trip and forces a non-silent refresh, so the
			// user sees whether the list changed.
			case ChangeDetails:
				this.mainActivity.cancelTrip();
				refreshDropList();
				break;
			default:
				break;
		}
		
		// Every message type that gets past the checks above shows the notice dialog, including
		// types the switch ignores.
		String title = getBaseContext().getString(R.string.dialogTitleMessageDeliveryNotice);
		mainActivity.showMessageDialog(message, title);
		return clientResult;
	}
	
	
	/**
	 * If the paused drop is on screen, the user is returned to the list and the trip is cancelled
	 * before the pause is recorded.
	 */
	void pauseDrop(MultiDropDropData drop, boolean alertUser) {
		if (showDropListIfDropDisplayed(drop)) {
			mainActivity.cancelTrip();
		}
		setDropPaused(drop, true);
		syncDropListFragment();
		if (alertUser) {
			showConfirmationMessage(R.string.DeliveryPaused, ConfirmationMessageType.DELIVERY_PAUSED);
		}
	}
	
	/**
	 * The rejection time is written before the screen changes, so it is saved even if the user
	 * leaves.
	 */
	void rejectDrop(final MultiDropDropData drop) {
		drop.TimeRejectedByClient = new Date();
		writeMultiDropDropToDatabase(drop);
		
		if (showDropListIfDropDisplayed(drop)) {
			mainActivity.cancelTrip();
		}
		syncDropListFragment();
	}
	
	private void cancelDrop(MultiDropDropData drop) {
		if(mainActivity.isUserInAReadyMinderMultiDropDrop()) {
			showDropListIfDropDisplayed(drop);
		}
		
		// A cancelled drop is kept in the database as completed and flagged Cancelled, which makes
		// later syncs leave it out of the in-memory list.
		drop.SetDropStatus(MultiDropDropData.MultiDropDropStatus.Completed);
		drop.Cancelled = true;
		
		writeMultiDropDropToDatabase(drop);
	    removeFromInMemoryDropList(drop.DropId);
	    
	    syncDropListFragment();
	}
	

	/**
	 * Returns to the drop list if the given drop is the one currently displayed
	 */
	private boolean showDropListIfDropDisplayed(MultiDropDropData drop) {		
		// Returns true only when the user is on a drop screen showing this drop's DropId; only
		// then is the drop list shown.
		if (mainActivity.isUserInAReadyMinderMultiDropDrop()) {
			MultiDropDropData currentlyDisplayedDrop = dropFragment.getDrop();
			if (currentlyDisplayedDrop == null || currentlyDisplayedDrop.DropId != drop.DropId) {
				return false;
			}
			showDropList();
			return true;
		}
		return false;		
	}
	
		
	/**
	 * Saves the multi-drop header off the UI thread and passes success and the data to
	 * onPostExecute for the retry decision.
	 */
	private class WriteMultiDropToDatabaseServiceTask extends AsyncTask<MultiDropData, Void, Bundle> {

		@Override
		protected Bundle doInBackground(MultiDropData... datas) {
			boolean isSuccessful = false;
			Parcelable multiDrop = datas[0];
			// Demo mode writes nothing but reports success, so no retries or failure dialog happen
			// in demo mode.
			if (!demoMode) {
				MultiDropDatabaseHelper myDb = getMultiDropDbHelper();
				try {
					myDb.insertOrUpdateMultiDropRecord((MultiDropData)multiDrop);				
					isSuccessful = true;
				} catch (Exception e) {
					// reported as failure and retried in onPostExecute
				}
			} else {
				isSuccessful = true;
			}
			Bundle extras = new Bundle();
			extras.putBoolean("success", isSuccessful);
			extras.putParcelable("multiDrop", multiDrop);			
			return extras;
		}
		
		@Override
		protected void onPostExecute(Bundle extras) {
       	 	super.onPostExecute(extras);
       	 	Boolean isSuccessful = extras.getBoolean("success");
       	 	MultiDropData multiDrop = (MultiDropData)extras.getParcelable("multiDrop");
        	// With the shared counter, a write that keeps failing runs four times in all (the
        	// first try plus three retries) before the failure dialog; a success anywhere resets
        	// the count.
        	if (!isSuccessful || multiDrop == null) {
	        	if (dbWriteRetries < 3) {
	        		dbWriteRetries++;
	        		writeMultiDropToDatabase(multiDrop);
	        	} else {
	        		mainActivity.showOkDialogCatastrophicFailure(R.string.deliveryDbWriteFailure);
	        	}
        	} else {
        		dbWriteRetries = 0;
        	}
		}
	}	
	
	public void writeMultiDropToDatabase(MultiDropData multiDropInfo) {
		new WriteMultiDropToDatabaseServiceTask().execute(multiDropInfo);
	}	
	
	/**
	 * Saves one drop and all of its bins off the UI thread; on success the in-memory list is
	 * updated and a background refresh is started.
	 */
	private class WriteMultiDropDropToDatabaseServiceTask extends AsyncTask<MultiDropDropData, Void, Bundle> {

		@Override
		protected Bundle doInBackground(MultiDropDropData... dropData) {

			boolean isSuccessful = false;
			Parcelable drop = dropData[0];
			if (!demoMode) {
				MultiDropDatabaseHelper myDb = getMultiDropDbHelper();
				try {
					// The second argument is false for cancelled drops and true otherwise.
					myDb.insertOrUpdateMultiDropDropRecord((MultiDropDropData)drop, !((MultiDropDropData)drop).Cancelled);
					MultiDropDropData multiDropDrop = (MultiDropDropData)drop;
					if (multiDropDrop.DropBins != null) {
						for (MultiDropDropBinData bin : multiDropDrop.DropBins) {
							myDb.insertOrUpdateMultiDropDropBinRecord(multiDropDrop.ScheduleId, multiDropDrop.DropId, bin);
						}
					}
					isSuccessful = true;
				} catch (Exception e) {
					// reported as failure and retried in onPostExecute
				}
			} else {
				isSuccessful = true;
			}
			Bundle extras = new Bundle();
			extras.putBoolean("success", isSuccessful);
			extras.putParcelable("drop", drop);			
			return extras;
		}
		
		@Override
		protected void onPostExecute(Bundle extras) {
       	 	super.onPostExecute(extras);
       	 	Boolean isSuccessful = extras.getBoolean("success");
       	 	MultiDropDropData drop = (MultiDropDropData)extras.getParcelable("drop");
        	if (!isSuccessful || drop == null) {
	        	if (dbWriteRetries < 3) {
	        		dbWriteRetries++;
	        		writeMultiDropDropToDatabase(drop);
	        	} else {
	        		mainActivity.showOkDialogCatastrophicFailure(R.string.deliveryDbWriteFailure);
	        	}
        	} else {
        		dbWriteRetries = 0;
        		
        		// The written object replaces the list entry with the same id, or is appended if
        		// no entry has that id.
        		addOrUpdateInMemoryDrop(drop);
        		
        		mainActivity.triggerBackgroundDataRefresh();
        	}
		}
	}		
	
	public void writeMultiDropDropToDatabase(MultiDropDropData multiDropDropInfo) {
		new WriteMultiDropDropToDatabaseServiceTask().execute(multiDropDropInfo);
	}	
	
	/**
	 * Stops the receiver, the poll loop and any running poll so no callbacks reach a paused
	 * activity; onResume restarts the first two.
	 */
	public void onPause() {
		LocalBroadcastManager.getInstance(this.getBaseContext()).unregisterReceiver(
			localBroadcastReceiver);
		if (dropPollHandler != null) {
			dropPollHandler.removeCallbacks(dropCheckRunnable);			
			dropPollHandler = null;
		}
		// cancel(true) keeps onPostExecute from running, so the task reference is cleared here
		// instead.
		if (dropListServiceTask != null) {
			dropListServiceTask.cancel(true);
			dropListServiceTask = null;
		}
	}	
	public void onResume() {
		pollForDrops();
		registerReceiver();		
		
		// Shows again any confirmation the user had not closed before the pause; NONE shows
		// nothing.
		showConfirmationMessage(this.mConfirmationMessageResourceShown, this.mConfirmationMessageTypeShown);
	}
	
	private void showConfirmationMessage(int messageResourceId, ConfirmationMessageType messageType) {
		// The resource and type are recorded only after show succeeds, so a message that could not
		// be shown is not repeated on resume.
		if (messageType == ConfirmationMessageType.NONE) {
			return;
		}
		try {
			// When the activity is destroyed getOkDialog returns no builder; the catch below then
			// skips the dialog and the remembered message stays as it was.
			getOkDialog(messageResourceId, messageType).show();
			
			this.mConfirmationMessageResourceShown = messageResourceId;
			this.mConfirmationMessageTypeShown = messageType;
		} catch (Exception e) {
			// the dialog cannot be shown, e.g. when the activity has been destroyed
		}
	}
	
	
	
	
	void loadSettingsFromDb() { // no settings to load
		
	}
	
	void printReceipt(ReceiptPrintout receiptPrintout) {
		mainActivity.printReceipt(receiptPrintout);
	}	
	
	public void setDropListFragment(MultiDropDropListFragment dropListFragment) {
		this.dropListFragment = dropListFragment;
	}
	public void setDropFragment(MultiDropDropFragment dropFragment) {
		this.dropFragment = dropFragment;
	}
	
	/**
	 * A saved schedule is set back to Pending and written before the activity is told the run has
	 * finished; _moduleCompleted then stops refreshes after cancel messages.
	 */
	void completeModule() {
		if (_multiDropData.ScheduleId > 0) {
			_multiDropData.SetMultiDropStatus(MultiDropData.MultiDropStatus.Pending);
			writeMultiDropToDatabase(_multiDropData);
		}
		_moduleCompleted = true;
		this.mainActivity.showBinContentsButton(false);
		this.mainActivity.multiDropDeliveryCompleted();
	}	
	
	private void alertIfDropsAddedRemoved(final MultiDropDropListSyncData dropListSyncData) {	
		if (dropListSyncData == null) {
			return;
		}
		// Drops arriving into an empty list are not called a change, so a first load shows no
		// dialog.
		if (dropListSyncData.wasDeliveryListEmptyBefore) {
			return;
		}
		boolean dropsAddedOrRemoved = false;
		// Only drops that are not paused count, so a change made up of paused drops alone shows no
		// dialog.
		for (MultiDropDropData drop : dropListSyncData.added) {
			if (!drop.IsPaused) {
				dropsAddedOrRemoved = true;
				break;
			}
		}
		if (!dropsAddedOrRemoved) {
			for (MultiDropDropData drop : dropListSyncData.removed) {
				if (!drop.IsPaused) {
					dropsAddedOrRemoved = true;
					break;
				}
			}
		}
		if (dropsAddedOrRemoved) {
			showConfirmationMessage(R.string.DeliveryListChanged, ConfirmationMessageType.DELIVERYLIST_CHANGED);
		}
	}
	
	private AlertDialog.Builder getOkDialog(final int messageResource, final ConfirmationMessageType messageType) {	
		if (mainActivity.isDestroyed()) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(R.string.okTitle);
		builder.setMessage(messageResource);
		builder.setIcon(R.drawable.information_24);			
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing both fields stops onResume from showing the dialog again once the user
				// has dismissed it.
				mConfirmationMessageResourceShown = 0; // dialog is explicitly closed
				mConfirmationMessageTypeShown = ConfirmationMessageType.NONE; // dialog is explicitly closed
				dialog.cancel();				
			}
		});
		return builder;
	}
	
	private MultiDropDropListSyncData syncInMemoryDataWithDeviceDb() {
		// Demo mode keeps the in-memory data as it is and returns null, so no change dialog
		// follows.
		if (demoMode) {
			return null;
		}
		MultiDropDropListSyncData multiDropDropListSyncData = new MultiDropDropListSyncData();
		
		MultiDropDropListData deliveryList = this.getDropList();
	
		if (deliveryList == null) {
			return multiDropDropListSyncData;
		}

		MultiDropDatabaseHelper myDb = getMultiDropDbHelper();

		// MultiDropInfo object
		int scheduleId = Integer.parseInt(Utils.getSqlFormattedDate(Utils.stripTimeOffDate(new Date()))); 
		MultiDropData multiDropData = myDb.getMultiDropRecord(scheduleId);
		
		// With no schedule for today, the in-memory data is reset to an empty object, which
		// onPostExecute then treats as a finished run when its status is Pending.
		if (multiDropData == null) {
			_multiDropData = new MultiDropData();
			return multiDropDropListSyncData;
		}
		// Header settings and the product and bin lists are taken from the database; the drop list
		// is merged separately below so existing entries keep their places.
		syncInMemoryMultiDropData(multiDropData);
		
		// disregard cancelled deliveries and those arrived at the plant
		MultiDropDropListData drops = new MultiDropDropListData();
		for (MultiDropDropData drop : multiDropData.Drops) {			
			if (drop.TimeArrivedPlant != null || drop.Cancelled) {
				continue;
			}
			drops.add(drop);			
		}		
		
		multiDropDropListSyncData = syncInMemoryDropListWithDrops(drops);
		
		// if the user is on a drop, ensure the displayed drop details are updated
		if (this.mainActivity.isUserInAReadyMinderMultiDropDrop() && this.dropFragment != null) {
			
			MultiDropDropData originalDrop = this.dropFragment.getDrop();
			MultiDropDropData updatedDrop = getDropList().getItemWithId(originalDrop.DropId);
			if (updatedDrop != null) {			
				this.dropFragment.setDrop(updatedDrop);
				this.dropFragment.handleDropInstruction(false);
			}
		} 
		// An empty list after the sync returns null, so no change dialog is shown.
		if (this._multiDropData.Drops.size() == 0) {
			return null;
		}		
		
		
		return multiDropDropListSyncData;
	}
	
	private void syncInMemoryMultiDropData(MultiDropData multiDropData) {
		_multiDropData.StrictDropSequence = multiDropData.StrictDropSequence;
		_multiDropData.MultiDropStatusInt = multiDropData.MultiDropStatusInt;
		_multiDropData.MultiDropTypeInt = multiDropData.MultiDropTypeInt;
		_multiDropData.DeliveryNoteHeaderImage = multiDropData.DeliveryNoteHeaderImage;
		
		_multiDropData.Products = multiDropData.Products;
		_multiDropData.Bins = multiDropData.Bins;
	}
	
	private MultiDropDropListSyncData syncInMemoryDropListWithDrops(MultiDropDropListData drops) {
		MultiDropDropListSyncData multiDropDropListSyncData = new MultiDropDropListSyncData();
		
		// This is the live list, so the removals and additions below change the in-memory data
		// directly.
		MultiDropDropListData deliveryList = this.getDropList(); // reference
				
		// 1) was the list empty (ignoring cancelled deliveries) before the sync?
		multiDropDropListSyncData.wasDeliveryListEmptyBefore = true;
		for (MultiDropDropData drop : deliveryList) {
			if (!drop.Cancelled) {
				multiDropDropListSyncData.wasDeliveryListEmptyBefore = false;
				break;
			}
		}
				
		// 2) remove any deliveries which are no longer present
		MultiDropDropListData removeDeliveryList = new MultiDropDropListData();
		// Removed drops are first collected and then deleted in a separate loop, so the list is
		// not changed while it is being iterated.
		for (MultiDropDropData drop : deliveryList) {
			if (drops.getItemWithId(drop.DropId) == null) {
				multiDropDropListSyncData.removed.add(drop);
				removeDeliveryList.add(drop);
			}
		}
		
		for (MultiDropDropData drop : removeDeliveryList) {
			this.removeFromInMemoryDropList(drop.DropId);
		}
		
		// 3) add or update deliveries, marking newly added ones
		for (MultiDropDropData drop : drops) {
			if (addOrUpdateInMemoryDrop(drop)) { // added i.e. previously non-existent
				multiDropDropListSyncData.added.add(drop);
			} 
		}
		return multiDropDropListSyncData;
	}	
	
	// ************************************
	// Start implementation of Parcelable
	// ************************************
	
	public MultiDropController(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them; changing one side
		// requires the same change on the other.
		this.baseServiceUrl = in.readString();
		this._multiDropData = in.readParcelable(MultiDropData.class.getClassLoader());
		this.demoMode = (in.readInt() == 1 ? true : false);
		this.deliveryNoteHeaderImage = in.readString();
		this.mConfirmationMessageResourceShown = in.readInt();
		this.mConfirmationMessageTypeShown = (ConfirmationMessageType) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only data and dialog state are parcelled; the activity, fragments, poll handler, tasks
		// and retry count start empty, so setMainActivity and start or onResume are needed after
		// restoring.
		dest.writeString(baseServiceUrl);	    
		dest.writeParcelable(_multiDropData, flags);
	    dest.writeInt(demoMode ? 1 : 0);
	    dest.writeString(deliveryNoteHeaderImage);
	    dest.writeInt(mConfirmationMessageResourceShown);
	    // The enum is stored as a Serializable, and the constructor casts it back to
	    // ConfirmationMessageType.
	    dest.writeSerializable(mConfirmationMessageTypeShown);
	}
	public static final Parcelable.Creator<MultiDropController> CREATOR
			= new Parcelable.Creator<MultiDropController>() {
		public MultiDropController createFromParcel(Parcel parcel) {
			return new MultiDropController(parcel);
		}	
		public MultiDropController[] newArray(int size) {
			return new MultiDropController[size];
		}
	};	
}
