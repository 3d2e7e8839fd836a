package dev.mirera.exhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone around the app: NFC present and on, NFC tags held to it, and its domain-verification service, which
 * answers the app's state for app.example (link handling allowed; none, selected or verified as the run sets it, at first none).
 */
final class Phone {
    static volatile int hostState;

    static ActivityController<MainActivity> start() {
        hostState = DomainVerificationUserState.DOMAIN_STATE_NONE;
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ShadowServiceManager.addBinderService("domain_verification", IDomainVerificationManager.class, (IDomainVerificationManager) Proxy.newProxyInstance(
            Phone.class.getClassLoader(), new Class<?>[] {IDomainVerificationManager.class}, (proxy, method, args) -> method.getName().equals("getDomainVerificationUserState")
                ? new DomainVerificationUserState(UUID.randomUUID(), (String) args[0], Process.myUserHandle(), true, Map.of("app.example", hostState)) : null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** "none", "selected" or "verified": DOMAIN_STATE_NONE, _SELECTED or _VERIFIED. */
    static void link(String state) { hostState = List.of("none", "selected", "verified").indexOf(state); }

    /** A tag whose one NDEF record is the URI. */
    static void hold(Activity activity, String uri) {
        NdefMessage message = new NdefMessage(NdefRecord.createUri(uri));
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] {INfcTag.class},
            (proxy, method, args) -> method.getName().equals("ndefRead") ? message : method.getReturnType() == boolean.class ? true : null);
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {6}, new Bundle[] {extras}, 1, 1, service);
        tag.setConnectedTechnology(6);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
    }
}
