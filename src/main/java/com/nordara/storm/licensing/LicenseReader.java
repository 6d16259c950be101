/*
 * Turns a signed license, read from a file or received as text, into a ClientLicense. Both entry
 * points load the public key from its binary file and parse the license with license3j. They throw
 * InvalidLicenseException when the signature does not verify against that key and
 * LicenseExpiredException when expire_date has already passed, then copy the limit fields into a
 * new ClientLicense. The string path also copies the transcoding limit and the disabled flag.
 */
package com.nordara.storm.licensing;

import com.nordara.storm.licensing.exception.InvalidLicenseException;
import com.nordara.storm.licensing.exception.LicenseExpiredException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.KeyPairReader;

public class LicenseReader {

	/**
	 * Reads and verifies a license stored in a file
	 */
	public static ClientLicense readLicenseFromFile(String licenseFilePath, String rsaPubKeyPath)
			throws InvalidLicenseException, LicenseExpiredException, IOException, Exception {
		LicenseKeyPair keyPair = null;
		KeyPairReader reader = new KeyPairReader(rsaPubKeyPath);
		// merge with a null first argument returns the key pair just read, unchanged.
		keyPair = merge(keyPair, reader.readPublic(IOFormat.valueOf("BINARY")));

		new File(rsaPubKeyPath).getAbsolutePath();

		License license = null;
		try {
			javax0.license3j.io.LicenseReader licenseReader = new javax0.license3j.io.LicenseReader(licenseFilePath);
			license = licenseReader.read(IOFormat.STRING);
		} catch (FileNotFoundException e) {
			// A missing license file is reported as an invalid license rather than as an I/O
			// failure.
			throw new InvalidLicenseException("License is invalid");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		// Verify we actually got a correct license

		if (!license.isOK(keyPair.getPublic())) {
			// Thrown when the signature does not verify against the public key just loaded.
			throw new InvalidLicenseException("License is invalid");
		}

		Date expireDate = license.get("expire_date").getDate();
		Date currentDate = new Date();

		// Strictly after, so a license checked at the exact millisecond of its expiry still
		// passes.
		if (currentDate.getTime() > expireDate.getTime()) {
			throw new LicenseExpiredException("License has expired");
		}

		// Only the expiry and the viewer and broadcaster limits are set here; transcoding and the
		// disabled flag keep the no-argument defaults of 0 and false.
		ClientLicense clientLicense = new ClientLicense();
		clientLicense.setExpireDate(expireDate);
		clientLicense.setMaxConnections(license.get("max_connections").getInt());
		clientLicense.setMaxStreams(license.get("max_streams").getInt());

		return clientLicense;
	}

	/**
	 * Reads and verifies a license given as a string
	 */
	public static ClientLicense readLicenseFromString(String licenseString, String rsaPubKeyPath)
			throws InvalidLicenseException, LicenseExpiredException, IOException, Exception {
		LicenseKeyPair keyPair = null;
		KeyPairReader reader = new KeyPairReader(rsaPubKeyPath);
		keyPair = merge(keyPair, reader.readPublic(IOFormat.valueOf("BINARY")));

		new File(rsaPubKeyPath).getAbsolutePath();

		License license = null;
		try {
			// Parses the license from its text form; any failure reaches the caller unchanged.
			license = License.Create.from(licenseString);
		} catch (Exception e) {
			throw e;
		}

		// Verify we actually got a correct license

		if (!license.isOK(keyPair.getPublic())) {
			throw new InvalidLicenseException("License is invalid");
		}

		Date expireDate = license.get("expire_date").getDate();
		Date currentDate = new Date();

		if (currentDate.getTime() > expireDate.getTime()) {
			throw new LicenseExpiredException("License has expired");
		}

		ClientLicense clientLicense = new ClientLicense();
		clientLicense.setExpireDate(expireDate);
		clientLicense.setMaxConnections(license.get("max_connections").getInt());
		clientLicense.setMaxStreams(license.get("max_streams").getInt());
		clientLicense.setMaxTranscoding(license.get("max_transcoding").getInt());
		// TODO: check if this really works
		clientLicense.setExpireDate((license.get("expire_date").toString().split("="))[1]);
		System.out.println(license.get("is_disabled"));

		clientLicense.setDisabled(license.get("is_disabled").getInt() == 0);

		return clientLicense;
	}

	/**
	 * Combines key pairs. With no previous pair, the new one is returned. Otherwise the new pair's
	 * public half replaces the old public key if present, or else its private half replaces the
	 * old private key, and the old cipher is kept.
	 */
	private static LicenseKeyPair merge(LicenseKeyPair oldKp, LicenseKeyPair newKp) {
		if (oldKp == null) {
			return newKp;
		}
		String cipher = oldKp.cipher();
		if (newKp.getPair().getPublic() != null) {
			return LicenseKeyPair.Create.from(newKp.getPair().getPublic(), oldKp.getPair().getPrivate(), cipher);
		}
		if (newKp.getPair().getPrivate() != null) {
			return LicenseKeyPair.Create.from(oldKp.getPair().getPublic(), newKp.getPair().getPrivate(), cipher);
		}
		return oldKp;
	}

}
