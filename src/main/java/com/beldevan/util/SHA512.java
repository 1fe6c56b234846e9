/*
 * Wraps the Bouncy Castle SHA-512/t digest as a standard MessageDigest and prints, for each file
 * named on the command line, its SHA-512/256 hash as unpadded URL-safe Base64, followed by a tab
 * and the file name.
 */
package com.beldevan.util;

import java.io.File;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.digests.SHA512tDigest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class SHA512 {

	private SHA512() {
	}

	public static class DigestT extends BCMessageDigest implements Cloneable {
		public DigestT(int bitLength) {
			super(new SHA512tDigest(bitLength));
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			DigestT d = (DigestT) super.clone();
			// The copied digest gets its own engine built from this one's state, so updating the
			// clone leaves the original unchanged.
			d.digest = new SHA512tDigest((SHA512tDigest) this.digest);
			return d;
		}
	}

	public static class DigestT256 extends DigestT {
		public DigestT256() {
			super(256);
		}
	}

	// Compute 'shaSum' command-line equivalent (but Base64-encoded).

	public static void main(String[] args) throws Exception {
		MessageDigest md = new DigestT256();
		for (String s : args) {
			byte[] b = Bytes.fileToBytes(new File(s));
			// The digest is reset before each file, so each printed hash covers only that file's
			// bytes.
			md.reset();
			b = md.digest(b);
			System.out.println(Base64.encodeBase64URLSafeString(b) + "\t" + s);
		}
	}

}
