/*
 * Stand-in for the LDAP directory of a certification authority, which the library reads through
 * JNDI (CertPathCollector). The LDAP server itself is UnboundID's in-memory directory; this class
 * only loads the CA entries. It uses no code of the library.
 */
package stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves one entry per CA, named by the subject DN of its certificate, holding
 * "cACertificate;binary" and, when given, "certificateRevocationList;binary" and
 * "authorityRevocationList;binary". Listens on the loopback address.
 * <p>
 * Start: {@code LdapDirectoryStandIn <port> <caCert.der>[,<crl.der>[,<arl.der>]] ...}
 */
public class LdapDirectoryStandIn {
	public static void main(String[] args) throws Exception {
		List<String> entries = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) entries.add(args[i]);
		InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), entries);
		System.out.println("LDAP directory stand-in listening on 127.0.0.1:" + server.getListenPort());
	}

	/**
	 * @param port    0 for any free port
	 * @param entries "caCert.der[,crl.der[,arl.der]]" each
	 */
	public static InMemoryDirectoryServer start(int port, List<String> entries) throws Exception {
		List<Entry> loaded = new ArrayList<Entry>();
		List<Integer> depth = new ArrayList<Integer>();
		Set<DN> suffixes = new LinkedHashSet<DN>();
		for (String spec : entries) {
			String[] files = spec.split(",");
			byte[] der = Files.readAllBytes(Paths.get(files[0]));
			X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			DN dn = new DN(cert.getSubjectX500Principal().getName());
			Entry entry = new Entry(dn, new Attribute("objectClass", "top", "pkiCA"), new Attribute("cACertificate;binary", der));
			if (files.length > 1) entry.addAttribute("certificateRevocationList;binary", Files.readAllBytes(Paths.get(files[1])));
			if (files.length > 2) entry.addAttribute("authorityRevocationList;binary", Files.readAllBytes(Paths.get(files[2])));
			RDN[] rdns = dn.getRDNs();
			int at = 0;
			while (at < depth.size() && depth.get(at) <= rdns.length) at++;
			loaded.add(at, entry);
			depth.add(at, rdns.length);
			suffixes.add(new DN(rdns[rdns.length - 1]));
		}
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(suffixes.toArray(new DN[0]));
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// Kept with shorter DNs first, so that a CA entry is in place before any entry below it.
		for (Entry entry : loaded) {
			addWithParents(server, entry.getParsedDN().getParent());
			server.add(entry);
		}
		server.startListening();
		return server;
	}

	private static void addWithParents(InMemoryDirectoryServer server, DN dn) throws Exception {
		if (dn == null || dn.isNullDN() || server.getEntry(dn.toString()) != null) return;
		addWithParents(server, dn.getParent());
		RDN rdn = dn.getRDN();
		server.add(new Entry(dn, new Attribute("objectClass", "top"),
				new Attribute(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0])));
	}
}
