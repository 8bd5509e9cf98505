/*
 * Keeps one process-wide holder for the app's telecom PhoneAccount and registers that account with
 * the system TelecomManager. Each registration unregisters the account held before, builds a fresh
 * one from the config helper and stores it. As a result, getAccountHandle returns the latest
 * handle, or null before the first registration.
 */
package app.telecom;

import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import logging.Logger;

public class PhoneAccountRegistrar {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PhoneAccountRegistrar instance;
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();
    private PhoneAccount phoneAccount = null;
    private PhoneAccountRegistrar() { }

    public static PhoneAccountRegistrar getInstance() {
        if (instance == null) {
            synchronized (PhoneAccountRegistrar.class) {
                if (instance == null) {
                    instance = new PhoneAccountRegistrar();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when the telecom service is unavailable. The new account is stored before it is
     * registered, so a later call or finalize can unregister it.
     */
    public void registerPhoneAccount() {
        TelecomManager tm = (TelecomManager) PTT.getInstance().getSystemService(Context.TELECOM_SERVICE);
        if (null == tm) {
            return;
        }
        if (null != phoneAccount) {
            Logger.info("PTT", tag, "registerPhoneAccount", "Unregistering PhoneAccount: " + phoneAccount.toString());
            tm.unregisterPhoneAccount(phoneAccount.getAccountHandle());
        }
        PhoneAccount pa = PttConfigHelper.buildPhoneAccount();
        phoneAccount = pa;
        tm.registerPhoneAccount(pa);
    }

    /**
     * On finalization, unregisters whatever account was last registered.
     */
    @Override
    protected void finalize() throws Throwable {
        if (null != phoneAccount) {
            TelecomManager tm = (TelecomManager) PTT.getInstance().getSystemService(Context.TELECOM_SERVICE);
            if (null != tm) {
                tm.unregisterPhoneAccount(phoneAccount.getAccountHandle());
            }
        }
        super.finalize();
    }

    public PhoneAccountHandle getAccountHandle() {
        return phoneAccount != null ? phoneAccount.getAccountHandle() : null;
    }
}
