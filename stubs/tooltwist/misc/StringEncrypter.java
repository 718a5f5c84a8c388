// Stand-in (stubs/) for the web framework this project was written for: only what the project calls.
package tooltwist.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES encryption of text, with the key taken from the setting encryptionKey; Base64 text out. */
public class StringEncrypter
{
	private final SecretKeySpec key;

	public StringEncrypter() throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(TtConfig.getSetting("encryptionKey", "change-this-key").getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	public String encrypt(String text) throws Exception
	{
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String text) throws Exception
	{
		byte[] in = Base64.getDecoder().decode(text);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, 12));
		return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
	}
}
