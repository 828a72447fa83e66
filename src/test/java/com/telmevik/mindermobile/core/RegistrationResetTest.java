package com.telmevik.mindermobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.telmevik.mindermobile.AppTestBase;
import com.telmevik.mindermobile.MainActivity;
import com.telmevik.mindermobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Resetting the registration from the menu. The app then sets an alarm to start itself again and ends its process
 * with System.exit, which here would end the test JVM: the host stands in for the process end (the runner below
 * turns the call, made from MainActivity, into a note of its status) and for the alarm (the test starts the intent
 * the alarm holds).
 */
@RunWith(RegistrationResetTest.ProcessHostRunner.class)
@Config(instrumentedPackages = "com.telmevik.mindermobile.MainActivity")
public class RegistrationResetTest extends AppTestBase {
    private static final String EXIT_STATUS = "mindermobile.test.exitStatus";

    @Test
    public void resetFromTheMenuDeletesTheRegistrationAndRestartsAtTheRegistrationScreen() {
        System.clearProperty(EXIT_STATUS);
        register();
        MinderMobileDatabaseHelper db = MinderMobileDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        waitFor("the registration stored", () -> db.getRegistrationData().RegistrationValid);

        chooseMenuItem(R.id.actionReset);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the process end", () -> System.getProperty(EXIT_STATUS) != null);
        assertEquals("0", System.getProperty(EXIT_STATUS));
        assertFalse(db.getRegistrationData().RegistrationValid);
        assertNull(db.getRegistrationData().AccountRef);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The process has ended; the alarm starts the app again.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        activity = controller.get();
        waitForPanel(RegistrationFragment.class);
    }

    /** Robolectric's runner with System.exit, as called from instrumented code, recorded instead of run. */
    public static class ProcessHostRunner extends RobolectricTestRunner {
        public ProcessHostRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new ExitInterceptor());
            return all;
        }
    }

    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            super(new MethodRef("java.lang.System", "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
        }

        public static void exit(int status) {
            System.setProperty(EXIT_STATUS, String.valueOf(status));
        }
    }
}
