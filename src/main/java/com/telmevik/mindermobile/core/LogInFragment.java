/*
 * Collects a vehicle registration and driver name, checks and normalises them, and then
 * authenticates the truck. Authentication goes either through fixed local shortcuts or through a
 * POST to the service's AuthenticateTruck endpoint on a background task. The base service URL
 * comes from the fragment arguments. The normalised registration and name are kept in fields, so
 * the task's result handler passes the same values on to MainActivity.driverLogInSuccess. While a
 * request runs, the form is swapped for a progress view, and the single task reference both blocks
 * a second attempt and lets onDetach cancel the running one. A failed call or a refused login is
 * shown as text in the feedback view.
 */
package com.telmevik.mindermobile.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

public class LogInFragment extends Fragment
    {
        /**
         * Root URL for RestWebServiceHandler, read from the fragment argument baseServiceUrl.
         */
        String baseServiceUrl;

        MainActivity mainActivity;

        @Override
        public void onAttach(Context context)
            {
                super.onAttach(context);
            }

        // UI references.
        private View uiProgressView;
        private View uiLoginFormView;
        private EditText uiVehRegView;
        private EditText uiDriverNameView;
        private TextView uiFeedbackView;
        /**
         * Non-null only while a service login runs; attemptLogIn checks it to refuse a second
         * attempt, and both task callbacks reset it.
         */
        private UserLogInServiceTask logInServiceTask = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
            {
                View view = inflater.inflate(R.layout.fragment_login, container, false);

                // Assumes the host activity is MainActivity; the cast fails otherwise.
                mainActivity = (MainActivity)getActivity();

                // Set up the login form.
                Bundle bundle = getArguments();
                // The arguments must be present and carry baseServiceUrl; with no arguments this
                // line throws.
                baseServiceUrl = bundle.getString("baseServiceUrl");

                uiVehRegView = (EditText) view.findViewById(R.id.vehicleReg);

                uiDriverNameView = (EditText) view.findViewById(R.id.driverName);
                uiFeedbackView = (TextView) view.findViewById(R.id.TextViewFeedback);
                uiProgressView = view.findViewById(R.id.login_progress);
                uiLoginFormView = view.findViewById(R.id.login_form);

                Button uiLoginButton = (Button) view.findViewById(R.id.log_in_button);

                uiDriverNameView.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
                            {
                                // R.id.login is the custom IME action, and IME_NULL covers the
                                // Enter key of a hardware keyboard.
                                if (id == R.id.login || id == EditorInfo.IME_NULL)
                                    {
                                        attemptLogIn();
                                        return true;
                                    }
                                return false;
                            }
                    });

                uiLoginButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                            {
                                attemptLogIn();
                            }
                    });
                uiVehRegView.requestFocus();
                if (mainActivity.isSmallDevice())
                    {
                        Utils.setSmallDeviceFocusHint(uiVehRegView);
                        Utils.setSmallDeviceFocusHint(uiDriverNameView);
                    }
                return view;
            }

        @Override
        public void onDetach()
            {
                if (logInServiceTask != null)
                    {
                        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no
                        // result reaches a detached fragment.
                        logInServiceTask.cancel(true);
                    }
                super.onDetach();
            }

        /**
         * Normalised values from the latest attempt, kept so that logInSuccessful passes on the
         * same registration and name that were sent to the service.
         */
        String vehReg;
        String driverName;


        private void attemptLogIn()
            {
                // Ignores further taps while a service login is in flight.
                if (logInServiceTask != null)
                    {
                        return;
                    }

                // Reset errors.
                uiVehRegView.setError(null);
                uiDriverNameView.setError(null);

                uiFeedbackView.setText("");
                // Store values at the time of the login attempt.
                vehReg = uiVehRegView.getText().toString();
                driverName = uiDriverNameView.getText().toString();

                // Runs of two or more spaces collapse to one before trimming, so '  AB  12  '
                // becomes 'AB 12'.
                vehReg = vehReg.replaceAll("[ ]{2,}"," ");
                driverName = driverName.replaceAll("[ ]{2,}"," ");

                vehReg = vehReg.trim();
                driverName = driverName.trim();

                // Only the first empty field is flagged; the driver name is checked only once a
                // registration is present.
                if (TextUtils.isEmpty(vehReg))
                    {
                        uiVehRegView.setError("A vehicle registration is required.");
                        uiVehRegView.requestFocus();
                        mainActivity.hideKeyboard();
                        return;
                    }
                else if (TextUtils.isEmpty(driverName))
                    {
                        uiDriverNameView.setError("A driver name is required.");
                        uiDriverNameView.requestFocus();
                        mainActivity.hideKeyboard();
                        return;
                    }

                mainActivity.hideKeyboard();
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                showSpinner(true);

                // The registration is then stripped of all spaces and upper-cased, so 'ab 12 vc'
                // becomes 'AB12VC'; this form drives the flags, the local shortcuts and the
                // service call.
                vehReg = vehReg.replace(" ", "").toUpperCase();

                // Only the local shortcut branches below read these flags; a service login takes
                // its vehicle-check setting from the response and passes false for the last
                // argument.
                boolean useVehicleChecks = vehReg.contains("VC");
                boolean devAppHasNfc = vehReg.contains("NFC");

                // THIS DEVELOPMENT CODE~~~~~!!!
                if (vehReg.startsWith("QM123") && driverName.equalsIgnoreCase("Alex"))
                    {
                        // Each shortcut matches a registration prefix plus a fixed driver name,
                        // ignoring case. It replaces the registration with the bare prefix,
                        // dropping anything after it such as VC or NFC. It then logs in with
                        // hard-coded vehicle type, product and settings, without any network call.
                        vehReg = "QM123";
                        mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.MixerOrAggregate, "QuarryMinder", "Truck due for MOT today @ 11:00", useVehicleChecks, "blahblah", 1, false, "", true, devAppHasNfc);
                    }
                else if (vehReg.startsWith("BAG123") && driverName.equalsIgnoreCase("Alex"))
                    {
                        vehReg = "BAG123";
                        mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.MixerOrAggregate, "QuarryMinder", "Truck due for MOT today @ 11:00", useVehicleChecks, "blahblah", 1, false, "", true, devAppHasNfc);
                    }
                else if (vehReg.startsWith("SKIP123") && driverName.equalsIgnoreCase("Alex"))
                    {
                        vehReg = "SKIP123";
                        mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.SkipTruck, "QuarryMinder", "Truck due for MOT today @ 11:00", useVehicleChecks, "blahblah", 1, false, "", true, devAppHasNfc);
                    }
                else if (vehReg.startsWith("RM123") && driverName.equalsIgnoreCase("Alex"))
                    {
                        vehReg = "RM123";
                        mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.MixerOrAggregate, "ReadyMinder", "", useVehicleChecks, "12345678", 1, true, "Warning: Ready mixed concrete contains quick-lime and may cause injury by burning if allowed to come into contact with the skin before it has set.", true, devAppHasNfc);
                    }
                else if (vehReg.startsWith("MOR123") && driverName.equalsIgnoreCase("Alex"))
                    {
                        vehReg = "MOR123";
                        mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.POD, "ReadyMinder", "", useVehicleChecks, "12345678", 1, true, "Warning: Ready mixed concrete contains quick-lime and may cause injury by burning if allowed to come into contact with the skin before it has set.", true, devAppHasNfc);
                    }
                else if (vehReg.startsWith("VOL123") && driverName.equalsIgnoreCase("Alex"))
                    {
                        vehReg = "VOL123";
                        mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.Volumetric, "ReadyMinder", "", useVehicleChecks, "12345678", 1, true, "Warning: Ready mixed concrete contains quick-lime and may cause injury by burning if allowed to come into contact with the skin before it has set.", true, devAppHasNfc);
                    }
                else if (vehReg.startsWith("PUMP123") && driverName.equalsIgnoreCase("Alex"))
                    {
                        vehReg = "PUMP123";
                        mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.Pump, "Pumps", "", useVehicleChecks, "12345678", 1, true, "Warning: Ready mixed concrete contains quick-lime and may cause injury by burning if allowed to come into contact with the skin before it has set.", true, devAppHasNfc);
                    }
                else
                    {
                        // Any other combination goes to the service, and the spinner stays up
                        // until onPostExecute or onCancelled hides it.
                        logInServiceTask = new UserLogInServiceTask();
                        logInServiceTask.execute(vehReg, driverName);
                    }
            }

        /**
         * Shows the progress UI and hides the login form.
         */
        private void showSpinner(final boolean show)
            {
                // Fades the form and the progress view in opposite directions; visibility is set
                // both before and after each fade so that each view ends in the state matching
                // show.
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                uiLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                uiLoginFormView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                            {
                                uiLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                            }
                    });

                uiProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                uiProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                            {
                                uiProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                    });
            }

        /**
         * Represents an asynchronous login task.
         */
        private class UserLogInServiceTask extends AsyncTask<String, Void, RestWebServiceResult>
            {

                /**
                 * Runs off the main thread; the arguments are the registration and the driver
                 * name, in the order passed to execute.
                 */
                @Override
                protected RestWebServiceResult doInBackground(String... uidAndKp)
                    {
                        String vehReg = uidAndKp[0];
                        String driverName = uidAndKp[1];

                        RestWebServiceResult result;
                        CoreAuthRequestTruck searchRequest = new CoreAuthRequestTruck(vehReg, driverName);
                        try
                            {
                                RestWebServiceHandler webSvcHandler = new RestWebServiceHandler(baseServiceUrl);
                                // Posts the credentials to AuthenticateTruck and asks for the body
                                // as a CoreAuthResult.
                                result = webSvcHandler.makeRestServiceCall("/api/Account/AuthenticateTruck", RestWebServiceHandler.RequestMethod.POST, searchRequest, CoreAuthResult.class);
                            }
                        catch (Exception e)
                            {
                                result = new RestWebServiceResult();
                                // Any thrown error becomes a result carrying its message, or its
                                // toString when the message is null, so onPostExecute still runs
                                // and reports it.
                                result.ErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                            }
                        return result;
                    }

                @Override
                protected void onPostExecute(final RestWebServiceResult result)
                    {
                        super.onPostExecute(result);
                        // Clearing the reference lets attemptLogIn start again, whatever the
                        // outcome.
                        logInServiceTask = null;
                        showSpinner(false);
                        super.onPostExecute(result);
                        // CallSuccessful concerns reaching the service and ResultSuccessful
                        // concerns the service's answer. Only a successful call marks the network
                        // as working, and both kinds of failure go to logInFailed.
                        if (result.CallSuccessful)
                            {
                                mainActivity.setNetworkOk();
                                if (result.ResultSuccessful)
                                    {
                                        logInSuccessful((CoreAuthResult)result.ReturnObject);
                                    }
                                else
                                    {
                                        logInFailed(result);
                                    }
                            }
                        else
                            {
                                logInFailed(result);
                            }

                    }

                @Override
                protected void onCancelled()
                    {
                        super.onCancelled();
                        logInServiceTask = null;
                        // showSpinner reads fragment resources, which needs the fragment attached,
                        // so it is skipped after the cancel made in onDetach.
                        if (isAdded())
                            {
                                showSpinner(false);
                            }
                    }
            }

        private void logInSuccessful(CoreAuthResult result)
            {
                // A reachable service can still refuse the credentials, and its feedback message
                // is then shown on the form.
                if (result.Authenticated)
                    {
                        String startMessage = result.FeedbackMessage;

                        // A printer reported with type 0 is changed to type 1.
                        if (result.HasPrinter && result.PrinterType == 0)
                            {
                                // hard coded printer type ...
                                result.PrinterType = 1;
                            }

                        // With a negative printer type the login is not completed and no feedback
                        // is shown.
                        if (result.PrinterType >= 0)
                            {
                                // Passes the normalised field values for name and registration,
                                // not values from the response, and false for the last argument.
                                mainActivity.driverLogInSuccess(driverName, vehReg, MainActivity.VehicleTypes.getFromValue(result.VehicleType), result.ProductName, result.VehicleNotes, result.UseVehicleChecks, result.AdministratorPassword, result.PrinterType, result.UseHealthAndSafety, result.HealthAndSafetyTerms, result.DefaultSignatureNames, false);
                            }
                    }
                else
                    {
                        uiFeedbackView.setText(result.FeedbackMessage);
                    }
            }

        private void logInFailed(RestWebServiceResult result)
            {
                String errorReport = "There was a problem:";
                // Calls length() on StatusCode, StatusMessage and ErrorMessage, so all three must
                // be non-null strings. The status line needs both code and message; for example,
                // '500' with 'Internal Server Error' adds the line '500 - Internal Server Error'.
                if (result.StatusCode.length() > 0 && result.StatusMessage.length() > 0)
                    {
                        errorReport += "\n" + result.StatusCode + " - " + result.StatusMessage;
                    }
                if (result.ErrorMessage.length() > 0)
                    {
                        errorReport += "\n[ERROR] " + result.ErrorMessage;
                    }
                uiFeedbackView.setText(errorReport);
            }
    }
