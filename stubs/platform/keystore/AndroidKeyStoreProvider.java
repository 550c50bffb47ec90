// Stand-in for the "AndroidKeyStore" java.security provider that an Android device brings and
// Robolectric lacks: the KeyStore, the AES KeyGenerator and the RSA/EC KeyPairGenerators that take
// a KeyGenParameterSpec, and the RSA/EC KeyFactory that gives KeyInfo. Keys live in memory, made by
// the providers registered before this one (the JDK's, or Conscrypt where Robolectric installs it);
// nothing is inside secure hardware and no attestation chain is kept.
package platform.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Serves a KeyStore, an AES KeyGenerator, RSA and EC KeyPairGenerators and RSA and EC KeyFactories
 * from one shared map of alias to entry: the generators add an entry under the spec's alias as
 * they make each key, and the store and key factory only read or remove entries. Unlike the device
 * key store, this stub refuses key import, and it records the spec's purposes, validity and user
 * authentication only for KeyInfo without enforcing them when a key is used.
 */
public class AndroidKeyStoreProvider extends Provider {

    private static class Entry {
        final Key _key;
        final PublicKey _publicKey;
        final KeyGenParameterSpec _spec;
        final Date _created = new Date();

        Entry(Key key, PublicKey publicKey, KeyGenParameterSpec spec) {
            _key = key;
            _publicKey = publicKey;
            _spec = spec;
        }
    }

    private final Map<String, Entry> _entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the platform key store");
        add("KeyStore", "AndroidKeyStore", Store::new);
        add("KeyGenerator", "AES", SecretKeyMaker::new);
        add("KeyPairGenerator", "RSA", () -> new KeyPairMaker("RSA"));
        add("KeyPairGenerator", "EC", () -> new KeyPairMaker("EC"));
        add("KeyFactory", "RSA", InfoFactory::new);
        add("KeyFactory", "EC", InfoFactory::new);
    }

    private void add(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return spi.get();
            }
        });
    }

    private static KeyGenParameterSpec specOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    private class SecretKeyMaker extends KeyGeneratorSpi {
        private KeyGenParameterSpec _spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            _spec = specOf(params);
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(_spec.getKeySize() > 0 ? _spec.getKeySize() : 128);
                // The key is the default provider's own AES key, so its getEncoded gives the raw
                // key bytes, where a device key store key gives null.
                SecretKey key = generator.generateKey();
                _entries.put(_spec.getKeystoreAlias(), new Entry(key, null, _spec));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private class KeyPairMaker extends KeyPairGeneratorSpi {
        private final String _algorithm;
        private KeyGenParameterSpec _spec;

        KeyPairMaker(String algorithm) {
            _algorithm = algorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            _spec = specOf(params);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Only the key size is taken from the spec; its algorithm parameter spec, such as
                // an EC curve or an RSA public exponent, is ignored, unlike the device, which
                // honors it.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(_algorithm);
                if (_spec.getKeySize() > 0) {
                    generator.initialize(_spec.getKeySize());
                }
                KeyPair pair = generator.generateKeyPair();
                _entries.put(_spec.getKeystoreAlias(), new Entry(pair.getPrivate(), pair.getPublic(), _spec));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private class InfoFactory extends KeyFactorySpi {

        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("only KeyInfo");
            }
            for (Map.Entry<String, Entry> e : _entries.entrySet()) {
                if (e.getValue()._key.equals(key)) {
                    KeyGenParameterSpec s = e.getValue()._spec;
                    int size = key instanceof RSAKey ? ((RSAKey) key).getModulus().bitLength()
                            : ((ECKey) key).getParams().getOrder().bitLength();
                    return (T) new KeyInfo(e.getKey(), false, KeyProperties.ORIGIN_GENERATED, size,
                            s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(),
                            s.getKeyValidityForConsumptionEnd(), s.getPurposes(), s.getEncryptionPaddings(),
                            s.getSignaturePaddings(), s.getDigests(), s.getBlockModes(),
                            s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                            s.getUserAuthenticationType(), false, s.isUserAuthenticationValidWhileOnBody(),
                            s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
                            s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
                            KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
                }
            }
            throw new InvalidKeySpecException("key not in the key store");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported by the stand-in");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported by the stand-in");
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException("not supported by the stand-in");
        }
    }

    /** Holds a key pair's public key where the device keeps a self-signed certificate */
    private static class PublicKeyCertificate extends Certificate {
        private final PublicKey _publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("PublicKey");
            _publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return _publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("the stand-in makes no certificate");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("the stand-in makes no certificate");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("the stand-in makes no certificate");
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate " + _publicKey.getAlgorithm();
        }
    }

    private class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = _entries.get(alias);
            return e == null ? null : e._key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Always null in this stub, where the device returns a chain starting with a
            // certificate for each key pair.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = _entries.get(alias);
            return e == null || e._publicKey == null ? null : new PublicKeyCertificate(e._publicKey);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = _entries.get(alias);
            return e == null ? null : e._created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Importing keys is refused here, unlike the device, which takes them with a
            // KeyProtection.
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            _entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(_entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return _entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return _entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return _entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("not supported by the stand-in");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
