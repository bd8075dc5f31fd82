package developer2205.outlook;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Puts Bouncy Castle first among the security providers, as an Android device has it: the app's
 * PBEWithMD5AndDES settings cipher uses a 16-byte salt, which only the device's provider takes.
 * Robolectric moves it last before each test, so tests that store settings call this first.
 */
class DeviceCrypto {
    static void install() {
        // insertProviderAt does nothing for a provider name already installed, so removing it
        // first lets it move.
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
}
