/*
 * Checks the CGI gateway client against a local gateway server and the parsing of its
 * dollar-separated replies. A normal request comes back prefixed with ok, and an oversized one
 * must fail with SGCryptoException. The response classes read fields by position.
 */
package com.sg.welleza.api.cmp.cgi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;

import java.util.Arrays;

import org.junit.Test;

import stubs.cgi.CgiGatewayStandIn;

public class CgiTest {

	@Test
	public void operationsThroughTheGateway() throws Exception {
		SGAPI.init();
		CgiGatewayStandIn gateway = CgiGatewayStandIn.start(0);
		try {
			SGCgiConnection conn = new SGCgiConnection("127.0.0.1", gateway.getPort());
			conn.connect();
			// doOperation returns the reply and also keeps it for getData.
			assertEquals("ok$req$홍길동$8001011234567", conn.doOperation("req$홍길동$8001011234567"));
			assertEquals("ok$req$홍길동$8001011234567", conn.getData());

			// A 70000-character request is more than the gateway can decrypt, so the call must
			// throw SGCryptoException.
			char[] huge = new char[70000];
			Arrays.fill(huge, 'x');
			try {
				conn.doOperation(new String(huge));
				fail("a PDU the gateway cannot decrypt was answered");
			} catch (SGCryptoException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("cannot decrypt"));
			}
		} finally {
			// Stopped in finally so a failed assertion does not leave the gateway running.
			gateway.stop();
		}
	}

	@Test
	public void replyFormats() {
		CertIssueResponse issue = new CertIssueResponse("ok$CN=Hong,O=Test,C=KR$1234$Hong$20260101$20270101$MIIBcert$AUTH1");
		assertEquals("CN=Hong,O=Test,C=KR", issue.getUserDN());
		assertEquals("1234", issue.getSerialNumber());
		assertEquals("20270101", issue.getValTo());
		assertEquals("MIIBcert", issue.getCert());
		assertEquals("AUTH1", issue.getAuthCode());
		// An empty field between two separators stays an empty string, so the fields after it keep
		// their positions.
		CertIssueResponse noAltName = new CertIssueResponse("ok$CN=Hong,O=Test,C=KR$1234$$20260101$20270101$MIIBcert$AUTH1");
		assertEquals("", noAltName.getAltName());
		assertEquals("MIIBcert", noAltName.getCert());
		// The first field is hex-decoded: 0A1B2C gives the bytes 0x0a, 0x1b, 0x2c.
		RandomAndCertResponse rc = new RandomAndCertResponse("0A1B2C$MIIBcert");
		assertArrayEquals(new byte[] { 0x0a, 0x1b, 0x2c }, rc.getRandom());
		assertEquals("MIIBcert", rc.getCertString());
	}
}
