package billing;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed with the private key matching the app's public key.
 */
class Security {

	/**
	 * @param base64PublicKey the app's RSA public key (X.509, base64)
	 * @param signedData      the purchase's original JSON
	 * @param signature       the base64 SHA1withRSA signature of signedData
	 * @return whether the signature matches
	 * @throws IOException when the key or the signature cannot be read
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
		try {
			// Base64.DEFAULT decoding; text that is not valid base64 throws
			// IllegalArgumentException, which is caught below.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The bytes must be exactly the ones that were signed, so the JSON is hashed as UTF-8
			// and must not be reformatted.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// An unreadable key or signature, or an unsupported algorithm, becomes an IOException.
			// A readable signature that does not match returns false instead.
			throw new IOException("Purchase signature could not be checked", e);
		}
	}
}
