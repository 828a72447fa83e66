/*
 * Pushes locally stored vehicle check lists, message flag changes and delivery updates for the
 * ReadyMinder, QuarryMinder, multi-drop and Pump modules to a REST server, then removes old
 * picture files. doWork repeats a pass until the worker is stopped, and a static AtomicBoolean
 * lets only one pass in the process run at a time. In each pass, every pending record has its
 * image path fields swapped for encoded image strings by ImageUploadController, is posted, and is
 * restored and then marked or deleted locally if the server accepts it. Every image path seen in
 * the pass goes into one list, which exempts those files from the cleanup at the end. Intents are
 * broadcast to the app when syncing and network state change; a one-off run does a single pass,
 * and otherwise passes are spaced PERIOD apart.
 */
package com.telmevik.mindermobile.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telmevik.mindermobile.pump.PumpDatabaseHelper;
import com.telmevik.mindermobile.pump.PumpDeliveryUpdateData;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDatabaseHelper;
import com.telmevik.mindermobile.quarryminder.QuarryMinderDeliveryUpdateData;
import com.telmevik.mindermobile.readyminder.ReadyMinderDatabaseHelper;
import com.telmevik.mindermobile.readyminder.ReadyMinderDeliveryUpdate;
import com.telmevik.mindermobile.readyminder.multidrop.MultiDropDatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MinderMobileDataService extends Worker {

	/**
	 * 30 seconds, used both as the gap between passes and as the wait before retrying when another
	 * instance holds the running flag.
	 */
	private static final int PERIOD = 30000;//Server update timer (millis);

	/**
	 * Static, so it is shared by every worker instance in the process: compareAndSet claims it
	 * before a pass and the finally block releases it.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	/**
	 * Started is broadcast as soon as WorkManager builds the worker, before doWork runs.
	 */
	public MinderMobileDataService(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		sendBroadcastNotification(BroadcastType.Started);
	}

	/**
	 * After this, isStopped() returns true, so doWork's loop ends at its next check; a pass
	 * already under way runs to completion.
	 */
	@Override
	public void onStopped() {
		super.onStopped();
		sendBroadcastNotification(BroadcastType.Stopped);
		Log.i("MINDERBACKGROUNDSERVICE", "onStopped() called");
	}

	@Override
	public Result doWork() {
		//Get inputs and check they are valid
		String baseServiceUrl = getInputData().getString("baseServiceUrl");
		// Success rather than failure is returned, so WorkManager does not retry a run that has no
		// server to talk to.
		if (!Utils.stringHasValue(baseServiceUrl)) {
			Log.i("MINDERBACKGROUNDSERVICE", "BASE SERVICE URL EMPTY - NO WORK");
			return Result.success();
		}

		//If true, this is definitely scheduled as a single run. If false, we don't know.
		boolean isOneOff = getInputData().getBoolean("isOneOff", false);

		Log.i("MINDERBACKGROUNDSERVICE", "BASE SERVICE URL - " + baseServiceUrl);
		Log.i("MINDERBACKGROUNDSERVICE", "ONEOFF - " + (isOneOff ? "true" : "false"));

		//Only one instance of this process may execute at any one time, as it runs on a
		//repeating schedule.
		while (!isStopped()) {
			//If another instance is already running, a one-off run exits; otherwise wait
			//and try again.
			if (!isRunning.compareAndSet(false, true)) {
				// A one-off run does not wait behind the pass in progress; it ends at once as
				// successful.
				if (isOneOff)
					return Result.success();
				// An interrupted sleep is ignored; continue goes back to the isStopped() check
				// before trying the flag again.
				try { Thread.sleep(PERIOD); } catch (Exception ex) { }
				continue;
			}

			// The finally block below runs on normal completion, on the one-off return and on an
			// exception, so the flag is always released and NotSyncing is always sent.
			try {
				Log.i("MINDERBACKGROUNDSERVICE", "RUNNING");

				//Initialise
				Context context = getApplicationContext();
				sendBroadcastNotification(BroadcastType.Syncing);

				//Data that will need to be sent back to server as part of generic JSON call
				MinderMobileDatabaseHelper minderMobileDbHelper = MinderMobileDatabaseHelper.getInstance(context);

				//Check if there is a net connection and is wifi
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// This is null when there is no active network, which leaves isWiFi false, so
				// images are held back as on a mobile connection.
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

				//Save vehicle checklists as outstanding from the past
				ArrayList<CoreCheckList> vehicleCheckRecords = minderMobileDbHelper.getAllVehicleCheckRecordsToSave(isWiFi);
				// Gathers the path of every image seen in this pass; it becomes the exception list
				// for the file cleanup at the end.
				ArrayList<String> missingImages = new ArrayList<>();
				if (vehicleCheckRecords != null && vehicleCheckRecords.size() > 0) {
					for (CoreCheckList vehicleCheckRecord : vehicleCheckRecords) {
						//Delete and skip fully saved records (this stops records hanging
						//around forever in remote chance flag has got set)
						if (vehicleCheckRecord.SavedFully) {
							minderMobileDbHelper.deleteVehicleCheckRecord(vehicleCheckRecord,
									true);
							continue;
						}

						//The records we retrieved are those that need to be sent at this point.
						//If there is a wifi connection then they will certainly be saved, if not
						//then the ones with SavedExcludingImages set will need skipping.
						if (!isWiFi) {
							if (vehicleCheckRecord.SavedExcludingImages)
								continue;
						}

						//Post to SaveCheckList method
						RestWebServiceHandler restWebServiceHandler =
								new RestWebServiceHandler(baseServiceUrl);
						ArrayList<ImageUploadController> imageUploadControllerList = new ArrayList<>();
						ImageUploadController imageUploadController = new ImageUploadController(vehicleCheckRecord);
						// SetFieldsForImageUpload adds the original path to missingImages, so the
						// signature file is kept even if the post fails.
						imageUploadController.SetFieldsForImageUpload(new String[] { "DriverSignature" },
								missingImages);

						imageUploadControllerList.add(imageUploadController);
						// Each item gets its own controller, so each item's Image field can be
						// restored separately after the post.
						for (CoreCheckListItem item : vehicleCheckRecord.Items) {
							imageUploadController = new ImageUploadController(item);
							imageUploadController.SetFieldsForImageUpload(new String[] { "Image" },
									missingImages);
							imageUploadControllerList.add(imageUploadController);
						}

						RestWebServiceResult restWebServiceResult = null;
						restWebServiceResult = restWebServiceHandler.makeRestServiceCall("/api/CheckList/SaveCheckList",
								RestWebServiceHandler.RequestMethod.POST, vehicleCheckRecord, null);
						// CallSuccessful alone decides between the NetworkOk and NetworkError
						// broadcasts; the record counts as sent only if ResultSuccessful is also
						// true.
						if (restWebServiceResult.CallSuccessful) {
							sendBroadcastNotification(BroadcastType.NetworkOk);
							if (restWebServiceResult.ResultSuccessful) {
								//This is a checklist that has been sent
								for (ImageUploadController uploadController : imageUploadControllerList) {
									// Paths are put back before the record is saved, so the
									// database keeps file paths rather than encoded images.
									uploadController.RestoreFieldValues();
								}

								// Off WiFi with images: SavedExcludingImages true and SavedFully
								// false, so the record is kept for a later WiFi pass. On WiFi, or
								// with no images: SavedExcludingImages false and SavedFully true,
								// so the record is deleted below.
								vehicleCheckRecord.SavedExcludingImages = !isWiFi && vehicleCheckRecord.HasImages;
								vehicleCheckRecord.SavedFully = !vehicleCheckRecord.SavedExcludingImages;
								minderMobileDbHelper.setVehicleCheckRecordSaved(vehicleCheckRecord);

								if (vehicleCheckRecord.SavedFully) {
									minderMobileDbHelper.deleteVehicleCheckRecord(vehicleCheckRecord,
											true);
								}
							}
						} else {
							sendBroadcastNotification(BroadcastType.NetworkError);
						}
					}
				}

				//Update messages that need updating
				ArrayList<CoreMobileMessage> messageRecords = minderMobileDbHelper.getAllMessagesToUpdate();
				if (messageRecords != null && messageRecords.size() > 0) {
					for (CoreMobileMessage messageRecord : messageRecords) {
						// Only the identifier, the three timestamps and the rejection reason are
						// posted, not the whole message.
						CoreMobileMessageUpdate messageUpdate = new CoreMobileMessageUpdate();
						messageUpdate.MessageId = messageRecord.MessageId;
						messageUpdate.DateTimeReceived = messageRecord.DateTimeReceived;
						messageUpdate.DateTimeAcknowledged = messageRecord.DateTimeAcknowledged;
						messageUpdate.DateTimeRejected = messageRecord.DateTimeRejected;
						messageUpdate.RejectedReason = messageRecord.RejectedReason;

						//Post to UpdateMessageFlags method
						RestWebServiceHandler restWebServiceHandler =
								new RestWebServiceHandler(baseServiceUrl);
						RestWebServiceResult restWebServiceResult = null;
						restWebServiceResult = restWebServiceHandler.makeRestServiceCall("/api/Message/UpdateMessageFlags",
								RestWebServiceHandler.RequestMethod.POST, messageUpdate, null);
						if (restWebServiceResult.CallSuccessful) {
							sendBroadcastNotification(BroadcastType.NetworkOk);
							if (restWebServiceResult.ResultSuccessful) {
								//This is a message that has been updated on the server
								if (messageRecord.DateTimeReceived != null) {
									// Each flag is set only when its timestamp was present in the
									// update that the server just accepted.
									messageRecord.DateTimeReceivedUpdated = true;
								}
								if (messageRecord.DateTimeAcknowledged != null ||
										messageRecord.DateTimeRejected != null) {
									messageRecord.DateTimeAcknowledgedOrRejectedUpdated =
											true;
								}
								minderMobileDbHelper.updateMessageRecordUpdatedFlags(messageRecord);
							}
						} else {
							sendBroadcastNotification(BroadcastType.NetworkError);
						}
					}
				}

				//Delete old messages
				minderMobileDbHelper.deleteOldMessageRecords();

				//Delivery Updates for ReadyMinder
				ReadyMinderDatabaseHelper readyMinderDbHelper = ReadyMinderDatabaseHelper.getInstance(context);
				// No WiFi flag is passed here, and nothing marks these updates as sent without
				// images, so their images are sent on any connection.
				ArrayList<ReadyMinderDeliveryUpdate> readyMinderUpdates =
						readyMinderDbHelper.getAllDeliveryUpdateRecords();
				// This list, like the delivery lists below, is iterated without a null check, so
				// the helper must return a list even when it is empty.
				for (ReadyMinderDeliveryUpdate readyMinderUpdate : readyMinderUpdates) {
					//Post to UpdateDelivery method
					RestWebServiceHandler restWebServiceHandler =
							new RestWebServiceHandler(baseServiceUrl);
					ImageUploadController imageUploadController = new ImageUploadController(readyMinderUpdate);
					imageUploadController.SetFieldsForImageUpload(new String[] {
							"SignatureHealthAndSafety",
							"SignatureDelivery",
							"SignatureRejected",
							"DriverNotesPhoto"},
							missingImages);
					RestWebServiceResult restWebServiceResult = null;
					restWebServiceResult = restWebServiceHandler.makeRestServiceCall("/api/ReadyMinder/UpdateDelivery",
							RestWebServiceHandler.RequestMethod.POST, readyMinderUpdate, null);
					if (restWebServiceResult.CallSuccessful) {
						sendBroadcastNotification(BroadcastType.NetworkOk);
						// Deletion is keyed on ScheduleId together with RowVersion.
						if (restWebServiceResult.ResultSuccessful) {
							//This is an update that has been sent
							imageUploadController.RestoreFieldValues();
							// The delivery update is removed once the server has accepted it, unless the
							// driver changed it while it was being sent.
							readyMinderDbHelper.deleteDeliveryUpdateRecord(readyMinderUpdate.ScheduleId, readyMinderUpdate.RowVersion);
						}
					} else {
						sendBroadcastNotification(BroadcastType.NetworkError);
					}
				}
				// Runs after the update loop on every pass, even if some posts failed.
				readyMinderDbHelper.deleteOldDeliveryCompletedRecords();

				//Delivery Updates for QuarryMinder
				QuarryMinderDatabaseHelper quarryMinderDbHelper = QuarryMinderDatabaseHelper.getInstance(context);
				ArrayList<QuarryMinderDeliveryUpdateData> quarryMinderUpdates =
						quarryMinderDbHelper.getDeliveryUpdateRecords(isWiFi);
				for (QuarryMinderDeliveryUpdateData quarryMinderUpdate : quarryMinderUpdates) {
					//Post to UpdateDelivery method
					RestWebServiceHandler restWebServiceHandler =
							new RestWebServiceHandler(baseServiceUrl);
					ImageUploadController imageUploadController = new ImageUploadController(quarryMinderUpdate);
					imageUploadController.SetFieldsForImageUpload(new String[] {
										"DriverSignature",
										"SiteSignature",
										"WeighbridgeSignature",
										"Site2Signature",
										"DriverNotesPhoto",
										"MaterialChangePhoto"},
							missingImages);
					RestWebServiceResult restWebServiceResult = null;
					restWebServiceResult = restWebServiceHandler.makeRestServiceCall("/api/QuarryMinder/UpdateDelivery",
							RestWebServiceHandler.RequestMethod.POST, quarryMinderUpdate, null);
					if (restWebServiceResult.CallSuccessful) {
						sendBroadcastNotification(BroadcastType.NetworkOk);
						// The flag is set on the object before serverUpdateCompleted, so the
						// helper receives the sent-without-images state.
						if (restWebServiceResult.ResultSuccessful) {
							//This is an update that has been sent
							if (!isWiFi && quarryMinderUpdate.HasImagesToSendToServer)
								quarryMinderUpdate.SavedExcludingImages = true;
							imageUploadController.RestoreFieldValues();
							quarryMinderDbHelper.serverUpdateCompleted(quarryMinderUpdate);
						}
					} else {
						sendBroadcastNotification(BroadcastType.NetworkError);
					}
				}

				//Ready Minder - multi drop
				MultiDropDatabaseHelper multiDropDatabaseHelper = new MultiDropDatabaseHelper(context);
				ArrayList<ReadyMinderDeliveryUpdate> multiDropUpdates = multiDropDatabaseHelper.getAllMultiDropDeliveryUpdateRecords(isWiFi);
				for (ReadyMinderDeliveryUpdate multiDropUpdate : multiDropUpdates) {
					//Post to UpdateDelivery method
					RestWebServiceHandler restWebServiceHandler =
							new RestWebServiceHandler(baseServiceUrl);
					ImageUploadController imageUploadController = new ImageUploadController(multiDropUpdate);
					imageUploadController.SetFieldsForImageUpload(new String[] {
									"DriverNotesPhoto",
									"DropPhoto",
									"SignatureDelivery",
									"SignatureHealthAndSafety",
									"SignatureRejected"},
							missingImages);
					RestWebServiceResult restWebServiceResult = null;
					// Multi-drop updates go to the same endpoint as the single ReadyMinder updates
					// above.
					restWebServiceResult = restWebServiceHandler.makeRestServiceCall("/api/ReadyMinder/UpdateDelivery",
							RestWebServiceHandler.RequestMethod.POST, multiDropUpdate, null);
					if (restWebServiceResult.CallSuccessful) {
						sendBroadcastNotification(BroadcastType.NetworkOk);
						if (restWebServiceResult.ResultSuccessful) {
							//This is an update that has been sent
							if (!isWiFi && multiDropUpdate.HasImagesToSendToServer)
								multiDropUpdate.SavedExcludingImages = true;
							imageUploadController.RestoreFieldValues();
							multiDropDatabaseHelper.serverUpdateCompleted(multiDropUpdate);
						}
					} else {
						sendBroadcastNotification(BroadcastType.NetworkError);
					}
				}

				//Pump Minder
				PumpDatabaseHelper pumpDatabaseHelper = PumpDatabaseHelper.getInstance(context);
				// The WiFi flag shapes which records are fetched, but after a send nothing marks a
				// pump update as sent without images.
				ArrayList<PumpDeliveryUpdateData> pumpUpdates = pumpDatabaseHelper.getDeliveryUpdateRecords(isWiFi);
				for (PumpDeliveryUpdateData pumpUpdate : pumpUpdates) {
					//Post to UpdateDelivery method
					RestWebServiceHandler restWebServiceHandler =
							new RestWebServiceHandler(baseServiceUrl);
					ImageUploadController imageUploadController = new ImageUploadController(pumpUpdate);
					imageUploadController.SetFieldsForImageUpload(new String[] {
									"DriverSignature",
									"SiteSignature",
									"Site2Signature",
									"DriverNotesPhoto"},
							missingImages);
					RestWebServiceResult restWebServiceResult = null;
					restWebServiceResult = restWebServiceHandler.makeRestServiceCall("/api/Pump/UpdateDelivery",
							RestWebServiceHandler.RequestMethod.POST, pumpUpdate, null);
					if (restWebServiceResult.CallSuccessful) {
						sendBroadcastNotification(BroadcastType.NetworkOk);
						if (restWebServiceResult.ResultSuccessful) {
							//This is an update that has been sent
							imageUploadController.RestoreFieldValues();
							pumpDatabaseHelper.serverUpdateCompleted(pumpUpdate);
						}
					} else {
						sendBroadcastNotification(BroadcastType.NetworkError);
					}
				}

				// Off WiFi the check lists above were read without their photo paths, and those sent
				// without images were skipped, so the signatures and photos still to be sent are
				// kept here.
				if (!isWiFi) {
					ArrayList<CoreCheckList> unsentCheckRecords = minderMobileDbHelper.getAllVehicleCheckRecordsToSave(true);
					// Empty signature and image paths are skipped, so only real files are
					// protected from deletion.
					if (unsentCheckRecords != null)
						for (CoreCheckList unsentCheckRecord : unsentCheckRecords) {
							if (Utils.stringHasValue(unsentCheckRecord.DriverSignature))
								missingImages.add(unsentCheckRecord.DriverSignature);
							for (CoreCheckListItem item : unsentCheckRecord.Items)
								if (Utils.stringHasValue(item.Image))
									missingImages.add(item.Image);
						}
				}

				//Delete picture files from before yesterday, except those referenced by the records above
				Utils.DeleteFileOptions deleteOptions = new Utils.DeleteFileOptions();
				// Files whose paths are in this list survive the cleanup whatever their age.
				deleteOptions.ExceptionList = missingImages;
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, -1);
				// Example: a pass at 14:30 moves the calendar back to 14:30 the previous day, and
				// stripping the time gives 00:00 of the previous day, so files from yesterday and
				// today are kept and anything older is deleted.
				deleteOptions.OlderThan = Utils.stripTimeOffDate(cal.getTime()).getTime();
				Utils.deleteFilesRecursive(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
						deleteOptions);

				// A one-off run ends after one pass; the finally block still releases the flag and
				// skips the sleep.
				if (isOneOff)
					return Result.success();
			} catch (Exception ex) {
				Log.i("MINDERBACKGROUNDSERVICE", "ERRORED");
				Log.e("MINDERBACKGROUNDSERVICE", String.valueOf(ex.getMessage()), ex);
				// The exception is rethrown after logging, so WorkManager marks the work as
				// failed; for repeating runs, the finally block's sleep happens before it
				// propagates.
				throw ex;
			} finally {
				sendBroadcastNotification(BroadcastType.NotSyncing);
				Log.i("MINDERBACKGROUNDSERVICE", "FINISHED");
				// Released before the sleep, so another instance can claim the flag and run a pass
				// while this one waits.
				isRunning.set(false);
				if (!isOneOff) {
					try { Thread.sleep(PERIOD); } catch (Exception ex) { }
				}
			}
		}
		// Reached only once isStopped() is true at the top of the loop.
		return Result.success();
	}

	/**
	 * Maps each of the six broadcast types to its own action string and sends an intent with no
	 * extras through the application context.
	 */
	private void sendBroadcastNotification(BroadcastType broadcastType) {
		Intent broadcastReceiverIntent = new Intent();
        switch (broadcastType) {
            case Started:
                broadcastReceiverIntent.setAction("MINDERMOBILE_DATA_SERVICE_STARTED");
                break;
            case Stopped:
                broadcastReceiverIntent.setAction("MINDERMOBILE_DATA_SERVICE_STOPPED");
                break;
			case Syncing:
				broadcastReceiverIntent.setAction("MINDERMOBILE_DATA_SERVICE_SYNCING");
				break;
			case NotSyncing:
				broadcastReceiverIntent.setAction("MINDERMOBILE_DATA_SERVICE_NOTSYNCING");
				break;
			case NetworkOk:
				broadcastReceiverIntent.setAction("MINDERMOBILE_DATA_SERVICE_NETWORKOK");
				break;
            case NetworkError:
                broadcastReceiverIntent.setAction("MINDERMOBILE_DATA_SERVICE_NETWORKERROR");
                break;
        }
        getApplicationContext().sendBroadcast(broadcastReceiverIntent);
	}

    private enum BroadcastType {
        Started, Stopped, Syncing, NotSyncing, NetworkOk, NetworkError
    }


	/**
	 * Temporarily replaces named public String fields that hold image file paths with the strings
	 * returned by ImageUtils.GetBitmapBase64StringDynamic, remembering the originals so they can
	 * be put back once the post has succeeded.
	 */
	private class ImageUploadController {
		HashMap<String, Object> originalFieldValues = new HashMap<>();
		Object target = null;

		public ImageUploadController(Object target) {
			this.target = target;
		}

		public void SetFieldsForImageUpload(String[] fieldNames, List<String> imagePathsWithNoBitmap) {
			Class<?> targetClass = target.getClass();
			for (String fieldName : fieldNames) {
				try {
					// getField finds only public fields, inherited ones included. A missing field
					// or a non-String value throws, and that field is logged and left unchanged,
					// so one bad name does not stop the others.
					Field field = targetClass.getField(fieldName);
					String value = (String)field.get(target);
					// The original is recorded before the conversion, so if the conversion throws,
					// restoring just writes back the same value.
					originalFieldValues.put(fieldName, value);
					String newValue = ImageUtils.GetBitmapBase64StringDynamic(value);
					// Paths are added whenever they are non-empty, before and regardless of the
					// post, so every image referenced in this pass is exempt from the cleanup.
					if (Utils.stringHasValue(value)) imagePathsWithNoBitmap.add(value);
					field.set(target, newValue);
				}
				catch (Exception ex) { ex.printStackTrace(); }
			}
		}

		/**
		 * Writes back every recorded original, null included, in whatever order the HashMap
		 * yields; fields that failed in SetFieldsForImageUpload were never recorded and are not
		 * touched.
		 */
		public void RestoreFieldValues() {
			Class<?> targetClass = target.getClass();
			for (String fieldName : originalFieldValues.keySet()) {
				try {
					targetClass.getField(fieldName).set(target, originalFieldValues.get(fieldName));
				}
				catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}
}
