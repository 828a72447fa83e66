/*
 * Shows one job's pickup or drop-off details in a tab and scales its text on request. A Bundle
 * passed to populateData, or restored from saved state in onCreateView, holds the job under the
 * key "delivery". refreshData reads that job, chooses drop-off or pickup fields, fills the text
 * views and hides each row whose text is empty. onCreateView records each view's starting text
 * size once, and setFontSizeChange adds an offset to those stored sizes, so repeated changes do
 * not stack. A local broadcast receiver, registered in onResume and removed in onPause, passes
 * FONTSIZECHANGE offsets to setFontSizeChange while the fragment is resumed.
 */
package com.telmevik.mindermobile.quarryminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;
import com.telmevik.mindermobile.core.Utils;
import com.telmevik.mindermobile.quarryminder.deliveryruns.ProductData;

import java.util.HashMap;

/**
 * Each ...Row field is a container shown or hidden as a whole by refreshData, and each ...Label
 * field is touched only by font scaling.
 */
public class QuarryMinderTabPickupFragment extends Fragment {
	TextView uiNameLabel;
	TextView uiName;

	TableRow uiContractNumberRow;
	TextView uiContractNumberLabel;
	TextView uiContractNumber;

	TextView uiAddressLabel;
	TextView uiAddress;

	TableRow uiProductDescriptionLabelRow;
	TextView uiProductDescriptionLabel;
	TableRow uiProductDescriptionRow;
	TextView uiProductDescription;

	TableRow uiProductDeliverLabelRow;
	TextView uiProductDeliverLabel;
	TableRow uiProductDeliverRow;
	TextView uiProductDeliver;

	TableRow uiProductPickupLabelRow;
	TextView uiProductPickupLabel;
	TableRow uiProductPickupRow;
	TextView uiProductPickup;

	TableRow uiQuantityRow;
	TextView uiQuantityDescriptionLabel;
	TextView uiQuantityDescription;
	/**
	 * Text colours taken from the layout before any highlight is applied; refreshData puts them
	 * back to undo the red small-tonnage highlight.
	 */
	private ColorStateList defaultQuantityTextColors;

	TableRow uiRequestedTimeRow;
	TextView uiRequestedTime;

	TableRow uiContactNameRow;
	TextView uiContactNameLabel;
	TextView uiContactName;

	TableRow uiLandfillRefRow;
	TextView uiLandfillRefLabel;
	TextView uiLandfillRef;

	TableRow uiReturnQuarryLabelRow;
	TextView uiReturnQuarryLabel;
	TableRow uiReturnQuarryRow;
	TextView uiReturnQuarry;

	TableRow uiNotesLabelRow;
	TextView uiNotesLabel;
	TableRow uiNotesRow;
	TextView uiNotes;

	/**
	 * The Bundle last passed to populateData or restored from saved state; refreshData reads the
	 * job from it.
	 */
	private Bundle mBundle;
	/**
	 * Starting pixel text size of each scaled view, keyed by field name. setFontSizeChange adds
	 * its offset to these values, so every call measures from the same base rather than from the
	 * current size.
	 */
	HashMap<String, Float> defaultFieldTextSizes;

	/**
	 * Set only between onResume and onPause.
	 */
	private BroadcastReceiver localBroadcastReceiver;

	// newInstance constructor for creating fragment
	static QuarryMinderTabPickupFragment newInstance() {
		return new QuarryMinderTabPickupFragment();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Both the job and the base sizes are saved, so onCreateView can restore them after the
		// fragment is recreated.
		outState.putParcelable("Bundle",mBundle);
		outState.putSerializable("defaultFieldTextSizes",defaultFieldTextSizes);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Stores the bundle and redraws at once. If this is called before onCreateView, refreshData
	 * returns early, and the bundle is drawn when the view is built.
	 */
	public void populateData(Bundle bundle) {
		mBundle = bundle;
		refreshData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the receiver made in onResume so font broadcasts stop reaching the paused
		// fragment; the next resume creates a new one.
		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).unregisterReceiver(localBroadcastReceiver);
		localBroadcastReceiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_quarryminder_tab_pickup, container, false);

		uiNameLabel = view.findViewById(R.id.Name_Label);
		uiName = view.findViewById(R.id.Name);

		uiContractNumberRow = view.findViewById(R.id.ContractNumberRow);
		uiContractNumberLabel = view.findViewById(R.id.ContractNumber_Label);
		uiContractNumber = view.findViewById(R.id.ContractNumber);

		uiAddressLabel = view.findViewById(R.id.Address_Label);
		uiAddress = view.findViewById(R.id.Address);

		uiProductDescriptionLabelRow = view.findViewById(R.id.ProductDescription_Label_Row);
		uiProductDescriptionLabel = view.findViewById(R.id.ProductDescription_Label);
		uiProductDescriptionRow = view.findViewById(R.id.ProductDescription_Row);
		uiProductDescription = view.findViewById(R.id.ProductDescription);

		uiProductDeliverLabelRow = view.findViewById(R.id.Product_Deliver_Label_Row);
		uiProductDeliverLabel = view.findViewById(R.id.Product_Deliver_Label);
		uiProductDeliverRow = view.findViewById(R.id.Product_Deliver_Row);
		uiProductDeliver = view.findViewById(R.id.Product_Deliver);

		uiProductPickupLabelRow = view.findViewById((R.id.Product_Pickup_Label_Row));
		uiProductPickupLabel = view.findViewById(R.id.Product_Pickup_Label);
		uiProductPickupRow = view.findViewById(R.id.Product_Pickup_Row);
		uiProductPickup = view.findViewById(R.id.Product_Pickup);

		uiQuantityRow = view.findViewById(R.id.quantity_row);
		uiQuantityDescriptionLabel = view.findViewById(R.id.QuantityDescription_Label);
		uiQuantityDescription = view.findViewById(R.id.QuantityDescription);

		uiRequestedTimeRow = view.findViewById(R.id.RequestedTimeRow);
		uiRequestedTime = view.findViewById(R.id.RequestedTime);

		uiQuantityDescription = view.findViewById(R.id.QuantityDescription);

		uiContactNameRow = view.findViewById(R.id.ContactName_Row);
		uiContactNameLabel = view.findViewById(R.id.ContactName_Label);
		uiContactName = view.findViewById(R.id.ContactName);

		uiLandfillRefRow = view.findViewById(R.id.LandfillRefRow);
		uiLandfillRefLabel = view.findViewById((R.id.LandfillRef_Label));
		uiLandfillRef = view.findViewById((R.id.LandfillRef));

		uiReturnQuarryLabelRow = view.findViewById(R.id.ReturnQuarryLabel_Row);
		uiReturnQuarryLabel = view.findViewById(R.id.ReturnQuarryLabel);
		uiReturnQuarryRow = view.findViewById(R.id.ReturnQuarryDetails_Row);
		uiReturnQuarry = view.findViewById(R.id.ReturnQuarryDetails);

		uiNotesLabelRow = view.findViewById(R.id.Notes_Label_Row);
		uiNotesLabel = view.findViewById(R.id.Notes_Label);
		uiNotesRow = view.findViewById(R.id.Notes_Row);
		uiNotes = view.findViewById(R.id.Notes);

		// The normal typeface and layout colours are taken before any job is shown, so
		// refreshData's non-highlight branch can return to them.
		uiQuantityDescription.setTypeface(null, Typeface.NORMAL);
		defaultQuantityTextColors = uiQuantityDescription.getTextColors();

		if (savedInstanceState != null) {
			// Restores the job and base sizes written by onSaveInstanceState, then clears the
			// saved bundle.
			mBundle = savedInstanceState.getParcelable("Bundle");
			defaultFieldTextSizes = (HashMap<String, Float>) savedInstanceState.getSerializable("defaultFieldTextSizes");
			savedInstanceState.clear();
		} else {
			// On first creation, each view's layout text size in pixels becomes its base for
			// scaling, before any offset is applied.
			defaultFieldTextSizes = new HashMap<>();
			defaultFieldTextSizes.put("uiNameLabel", uiNameLabel.getTextSize());
			defaultFieldTextSizes.put("uiName", uiName.getTextSize());
			defaultFieldTextSizes.put("uiContractNumberLabel", uiContractNumberLabel.getTextSize());
			defaultFieldTextSizes.put("uiContractNumber", uiContractNumber.getTextSize());
			defaultFieldTextSizes.put("uiAddressLabel", uiAddressLabel.getTextSize());
			defaultFieldTextSizes.put("uiAddress", uiAddress.getTextSize());
			defaultFieldTextSizes.put("uiProductDescriptionLabel", uiProductDescriptionLabel.getTextSize());
			defaultFieldTextSizes.put("uiProductDescription", uiProductDescription.getTextSize());

			// The deliver and pickup entries take their base size from the product description
			// label and value views, not from their own views.
			defaultFieldTextSizes.put("uiProductDeliverLabel", uiProductDescriptionLabel.getTextSize());
			defaultFieldTextSizes.put("uiProductDeliver", uiProductDescription.getTextSize());
			defaultFieldTextSizes.put("uiProductPickupLabel", uiProductDescriptionLabel.getTextSize());
			defaultFieldTextSizes.put("uiProductPickup", uiProductDescription.getTextSize());

			defaultFieldTextSizes.put("uiQuantityDescriptionLabel", uiQuantityDescriptionLabel.getTextSize());
			defaultFieldTextSizes.put("uiQuantityDescription", uiQuantityDescription.getTextSize());
			defaultFieldTextSizes.put("uiContactNameLabel", uiContactNameLabel.getTextSize());
			defaultFieldTextSizes.put("uiContactName", uiContactName.getTextSize());
			defaultFieldTextSizes.put("uiLandfillRefLabel", uiLandfillRefLabel.getTextSize());
			defaultFieldTextSizes.put("uiLandfillRef", uiLandfillRef.getTextSize());
			defaultFieldTextSizes.put("uiReturnQuarryLabel", uiReturnQuarryLabel.getTextSize());
			defaultFieldTextSizes.put("uiReturnQuarry", uiReturnQuarry.getTextSize());
			defaultFieldTextSizes.put("uiNotesLabel", uiNotesLabel.getTextSize());
			defaultFieldTextSizes.put("uiNotes", uiNotes.getTextSize());

		}

		// Applies the offset stored in the controller's settings. Any exception here, such as a
		// failed cast to MainActivity, is logged, and the text stays at base size.
		try {
			setFontSizeChange(((MainActivity) getActivity()).getQMController().settings.fontSizeChange);
		} catch (Exception ex){
			Log.e("ERROR", String.valueOf(ex.getMessage()));
		}

		refreshData();
		return view;
	}

	public void refreshData() {
		// The views do not exist yet. populateData can run before onCreateView, and onCreateView
		// calls this method again once the views are set.
		if (uiName == null) {
			return;
		}

		boolean isDropoff;
		QuarryMinderDeliveryData delivery = mBundle.getParcelable("delivery");

		// A missing job is replaced by a blank QuarryMinderDeliveryData, so the rest of the method
		// still sets every view.
		if (delivery == null) {
			delivery = new QuarryMinderDeliveryData();
		}

		// The drop-off side is shown only for a job in a delivery run that is not a skip job.
		// Every other job shows its pickup name, address, contact and notes.
		isDropoff = delivery.isInADeliveryRun() && !delivery.isSkipJob();

		if (isDropoff) {
			uiName.setText(delivery.DropoffName);
		} else {
			uiName.setText(delivery.PickupName);
		}

		// The contract row appears only for Delivery-type jobs whose number is non-blank after
		// trimming; a number of "  " hides it.
		boolean hasConNum = delivery.DeliveryType == QuarryMinderDeliveryData.DeliveryTypes.Delivery && (delivery.ContractNumber != null) && !delivery.ContractNumber.trim().isEmpty();
		uiContractNumberRow.setVisibility(hasConNum ? View.VISIBLE : View.GONE);
		uiContractNumber.setText(delivery.ContractNumber);

		if (isDropoff) {
			uiAddress.setText(delivery.getDropoffFullAddress());
		} else {
			uiAddress.setText(delivery.getPickupFullAddress());
		}

		String productDesc = "";
		String productDeliverDesc = "";
		String productPickupDesc = "";
		String quantityDesc = "";
		// A job with a product list gets separate drop-off and pickup quantity lines and leaves
		// the single-product text blank. A job without a list uses Product and the quantity string
		// instead, and each pair of rows below is hidden when its text has no value.
		if (delivery.Products.size() != 0) {
			productDeliverDesc = delivery.Products.getQuantityDescription(ProductData.JobDirections.Dropoff);
			productPickupDesc = delivery.Products.getQuantityDescription(ProductData.JobDirections.Pickup);
		} else {
			productDesc = delivery.Product;
			quantityDesc = delivery.getQuantityStr();
		}
		uiProductDescription.setText(productDesc);
		uiProductDeliver.setText(productDeliverDesc);
		uiProductPickup.setText(productPickupDesc);
		uiQuantityDescription.setText(quantityDesc);
		uiProductDescriptionLabelRow.setVisibility(Utils.stringHasValue(productDesc) ? View.VISIBLE : View.GONE);
		uiProductDescriptionRow.setVisibility(Utils.stringHasValue(productDesc) ? View.VISIBLE : View.GONE);

		uiProductDeliverLabelRow.setVisibility(Utils.stringHasValue(productDeliverDesc) ? View.VISIBLE : View.GONE);
		uiProductDeliverRow.setVisibility(Utils.stringHasValue(productDeliverDesc) ? View.VISIBLE : View.GONE);

		uiProductPickupLabelRow.setVisibility(Utils.stringHasValue(productPickupDesc) ? View.VISIBLE : View.GONE);
		uiProductPickupRow.setVisibility(Utils.stringHasValue(productPickupDesc) ? View.VISIBLE : View.GONE);

		uiQuantityRow.setVisibility(Utils.stringHasValue(quantityDesc) ? View.VISIBLE : View.GONE);

		// Requested pickup time
		boolean showRequestedTime = Utils.stringHasValue(delivery.RequestedTime) && delivery.DeliveryType != QuarryMinderDeliveryData.DeliveryTypes.Delivery;
		// Shown for any job type except Delivery when a time is present; the text is updated only
		// when the row is shown.
		uiRequestedTimeRow.setVisibility(showRequestedTime ? View.VISIBLE : View.GONE);
		if (showRequestedTime) {
			uiRequestedTime.setText(delivery.RequestedTime);
		}

		// Highlight small tonnages
		if (delivery.DeliveryType == QuarryMinderDeliveryData.DeliveryTypes.Delivery
				&& delivery.isQuantityByTonne()
				&& delivery.Quantity < 20) {
			// Strictly below 20 on a by-tonne Delivery job: 19 is highlighted, 20 is not. This
			// block sets red and bold. Otherwise the layout colour and normal typeface are
			// restored.
			uiQuantityDescription.setTextColor(Color.RED);
			uiQuantityDescription.setTypeface(null, Typeface.BOLD);
		} else {
			// The same views are reused on every refresh, so without this reset a job shown after
			// a highlighted one would stay red and bold.
			uiQuantityDescription.setTextColor(defaultQuantityTextColors);
			uiQuantityDescription.setTypeface(null, Typeface.NORMAL);
		}

		String contactName = isDropoff ? delivery.DropoffContactName : delivery.PickupContactName;
		String phoneNumber = isDropoff ? delivery.DropoffContactNumber : delivery.PickupContactNumber;
		// A non-blank number is added in brackets, so a name "Site" with the number "0123" gives
		// "Site (0123)". A blank number is appended as it is, so any whitespace it holds stays in
		// the text.
		if (!phoneNumber.trim().isEmpty()) {
			contactName += " (" + phoneNumber + ")";
		} else {
			contactName += phoneNumber;
		}
		uiContactName.setText(contactName);
		uiContactNameRow.setVisibility(Utils.stringHasValue(contactName) ? View.VISIBLE : View.GONE);

		// Return to quarry
		boolean isSkipPickup = delivery.hasSkipPickup();
		uiReturnQuarryLabelRow.setVisibility(isSkipPickup ? View.VISIBLE : View.GONE);
		uiReturnQuarryRow.setVisibility(isSkipPickup ? View.VISIBLE : View.GONE);
		uiReturnQuarry.setText(delivery.appendPostcode(delivery.DropoffName,delivery.getDropoffFullAddress()));

		// Shown only for muckaway jobs with a non-blank reference; the text is set even when the
		// row is hidden.
		boolean showLandfillRef = delivery.isMuckaway() && !delivery.LandfillReference.trim().isEmpty();
		uiLandfillRefRow.setVisibility(showLandfillRef ? View.VISIBLE : View.GONE);
		uiLandfillRef.setText(delivery.LandfillReference);

		// Notes follow the same drop-off or pickup choice as the name and address.
		String notes = isDropoff ? delivery.DropoffNotes : delivery.PickupNotes;
		uiNotes.setText(notes);
		uiNotesLabelRow.setVisibility(Utils.stringHasValue(notes) ? View.VISIBLE : View.GONE);
		uiNotesRow.setVisibility(Utils.stringHasValue(notes) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a new receiver on each call and registers it for FONTSIZECHANGE with the local
	 * broadcast manager. The unregister in onPause keeps one receiver active per resume.
	 */
	private void registerReceiver() {
		IntentFilter intent = new IntentFilter();
		intent.addAction("FONTSIZECHANGE");
		localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				switch (action) {
					case "FONTSIZECHANGE":
						// A broadcast without a changeBy extra gives 0, which returns every view
						// to its base size.
						float changeBy = intent.getFloatExtra("changeBy", 0f);
						setFontSizeChange(changeBy);
						break;
				}
			}
		};
		// Register the local broadcast receiver
		LocalBroadcastManager.getInstance(getActivity().getBaseContext()).registerReceiver(localBroadcastReceiver, intent);
	}

	/**
	 * Sets each view to its stored base pixel size plus changeBy; a 42px base with changeBy 6
	 * becomes 48px, and a later call with 0 gives 42px again. This needs onCreateView to have
	 * filled the views and defaultFieldTextSizes first.
	 */
	public void setFontSizeChange(float changeBy) {
		uiNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNameLabel") + changeBy);
		uiName.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiName") + changeBy);

		uiContractNumberLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiContractNumberLabel") + changeBy);
		uiContractNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiContractNumber") + changeBy);

		uiAddressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiAddressLabel") + changeBy);
		uiAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiAddress") + changeBy);

		uiProductDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductDescriptionLabel") + changeBy);
		uiProductDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductDescription") + changeBy);

		uiProductDeliverLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductDeliverLabel") + changeBy);
		uiProductDeliver.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductDeliver") + changeBy);
		uiProductPickupLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductPickupLabel") + changeBy);
		uiProductPickup.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiProductPickup") + changeBy);

		uiQuantityDescriptionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiQuantityDescriptionLabel") + changeBy);
		uiQuantityDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiQuantityDescription") + changeBy);

		uiContactNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiContactNameLabel") + changeBy);
		uiContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiContactName") + changeBy);

		uiLandfillRefLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiLandfillRefLabel") + changeBy);
		uiLandfillRef.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiLandfillRef") + changeBy);

		uiReturnQuarryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiReturnQuarryLabel") + changeBy);
		uiReturnQuarry.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiReturnQuarry") + changeBy);

		uiNotesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotesLabel") + changeBy);
		uiNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFieldTextSizes.get("uiNotes") + changeBy);
	}
}
