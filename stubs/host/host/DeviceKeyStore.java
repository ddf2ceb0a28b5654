// Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: keys generated
// from KeyGenParameterSpec and kept in memory under their alias.
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Supplies a security provider named "AndroidKeyStore" whose KeyStore, EC KeyPairGenerator and AES
 * KeyGenerator share one static map from alias to generated key or key pair, so a key made by
 * either generator is then found by its alias through the KeyStore.
 */
public final class DeviceKeyStore extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super(NAME, "1", "Device keys in memory");
        add("KeyStore", NAME, Store::new);
        add("KeyPairGenerator", "EC", Pairs::new);
        add("KeyGenerator", "AES", Secrets::new);
    }

    /** Registers the provider; one registered from another class loader (sandbox) is replaced. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) instanceof DeviceKeyStore) return;
        Security.removeProvider(NAME);
        Security.addProvider(new DeviceKeyStore());
    }

    /** Forgets every key, as a new device would. */
    public static void reset() { KEYS.clear(); }

    private void add(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) { return spi.get(); }
        });
    }

    private static <T> T no() { throw new UnsupportedOperationException(); }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object key = KEYS.get(alias);
            return key instanceof KeyPair ? ((KeyPair) key).getPrivate() : (Key) key;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object key = KEYS.get(alias);
            return key instanceof KeyPair ? new Holder(((KeyPair) key).getPublic()) : null;
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        /**
         * The stream is ignored here, whereas the device keystore rejects a non-null one.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return no(); }
        @Override public Date engineGetCreationDate(String alias) { return no(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { no(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { no(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { no(); }
        @Override public void engineDeleteEntry(String alias) { no(); }
        @Override public Enumeration<String> engineAliases() { return no(); }
        @Override public int engineSize() { return no(); }
        @Override public boolean engineIsKeyEntry(String alias) { return no(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return no(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return no(); }
        @Override public void engineStore(OutputStream stream, char[] password) { no(); }
    }

    /** Carries only the public key of a pair. */
    private static final class Holder extends Certificate {
        private final PublicKey key;
        Holder(PublicKey key) { super("X.509"); this.key = key; }
        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return no(); }
        @Override public void verify(PublicKey key) { no(); }
        @Override public void verify(PublicKey key, String provider) { no(); }
        @Override public String toString() { return "device key " + key; }
    }

    private static final class Pairs extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }
        @Override public void initialize(int keysize, SecureRandom random) { no(); }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (GeneralSecurityException error) {
                throw new ProviderException(error);
            }
        }
    }

    private static final class Secrets extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
            this.random = random;
        }
        @Override protected void engineInit(SecureRandom random) { no(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { no(); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // Unlike device keystore keys, whose getEncoded gives null and whose use is bound by
            // the spec's purposes and modes, this key exposes its bytes and is limited by nothing
            // in the spec.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
