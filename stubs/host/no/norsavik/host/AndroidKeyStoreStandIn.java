// Stand-in for the Android Keystore, a part of the device that Robolectric lacks: a JCA provider
// named "AndroidKeyStore" whose RSA key pairs are made from the KeyGenParameterSpec that the app
// passes and kept, by alias, for the life of the process. Android installs its provider when the
// process starts; here ShadowSoLoader installs this one when the app loads React Native.
package no.norsavik.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

  /**
   * Robolectric gives each graphics mode its own sandbox, with its own copy of this class, but the
   * JCA providers are one for the whole JVM: a provider that another sandbox installed is replaced.
   */
  public static void install() {
    if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreStandIn)) {
      Security.removeProvider("AndroidKeyStore");
      Security.addProvider(new AndroidKeyStoreStandIn());
    }
  }

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("the Keystore needs a KeyGenParameterSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // Only the spec's key size and alias are used, so purposes, paddings and digests go
        // unenforced, unlike Android's Keystore. A spec with no key size gives -1, which makes
        // this RSA initialize throw, where Android uses its default size.
        rsa.initialize(spec.getKeySize());
        KeyPair pair = rsa.generateKeyPair();
        PAIRS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    /**
     * The stream and password are ignored, whereas Android's Keystore throws
     * IllegalArgumentException unless both are null.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return PAIRS.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = PAIRS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      // Android returns a self-signed X509Certificate; this one is a plain Certificate, so a cast
      // to X509Certificate fails.
      KeyPair pair = PAIRS.get(alias);
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(PAIRS.keySet());
    }

    @Override
    public int engineSize() {
      return PAIRS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return PAIRS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      PAIRS.remove(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  /** The Keystore hands out public keys inside certificates; this one carries only the key. */
  private static final class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }

    @Override
    public byte[] getEncoded() {
      return publicKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
      return "Keystore stand-in certificate for " + publicKey.getAlgorithm();
    }
  }
}
