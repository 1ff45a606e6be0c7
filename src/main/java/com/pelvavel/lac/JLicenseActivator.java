package com.pelvavel.lac;

import com.pelvavel.ApplicationResourcesBundle;
import com.pelvavel.HttpPage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Activates a license with the license activation service (SOAP over HTTP), whose address is
 * the system property "lac.url", else the setting "lac.url" of ApplicationResources.properties
 */
public class JLicenseActivator {

	/** @return the service's answer; code 0 and an empty string when it does not answer */
	public SoapResponseLicense activateLicense(String activationKey, String hostids) {
		String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<activateLicense><activationKey>" + escape(activationKey) + "</activationKey>"
				+ "<hostids>" + escape(hostids) + "</hostids></activateLicense>"
				+ "</soap:Body></soap:Envelope>";
		String answer = HttpPage.get(System.getProperty("lac.url", ApplicationResourcesBundle.getText("lac.url")), request);
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
			return new SoapResponseLicense(
					Integer.valueOf(document.getElementsByTagName("result_code").item(0).getTextContent().trim()),
					document.getElementsByTagName("result_string").item(0).getTextContent());
		} catch (Exception e) {
			return new SoapResponseLicense(0, "");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
