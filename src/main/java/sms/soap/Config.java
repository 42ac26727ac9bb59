/*
 * Loads connection settings and credentials from two XML files under a home directory and exposes
 * them through getters. The constructor fails if the home directory, conf/datos-servidor.xml or
 * conf/privados.xml is missing. Every field is static, so each new Config overwrites the values
 * seen by all instances. Document types are looked up by code and version inside the
 * "tipos-documentos" container of the server file, which is reread from disk on each lookup. The
 * crea methods rewrite selected attributes in place.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;

/**
 * Valores de configuracion: El servidor, url, usuario y password por defecto
 */
public class Config {

	// Usuario y password para entrar
	private static String usuario = null;
	private static String password = null;
	// Servidor DNS o IP
	private static String servidor = null;
	// URL por defecto
	private static String url = null;
	// Directorio sms
	private static String home = null;
	// Nombre del servidor
	private static String nombreServidor = null;
	// Proxy user name (si lo hay)
	private static String proxyUserName = null;
	// Proxy password (si lo hay)
	private static String proxyPassword = null;
	// Proxy host (si lo hay)
	private static String proxyHost = null;
	// Proxy port (si lo hay)
	private static String proxyPort = null;
	// Protocolo
	private static String protocolo = null;
	// Almacen de certificados SSL y su password
	private static String trustStore = null;
	private static String trustStorePassword = null;

	/**
	 * Must run before any getter returns data; until then every field stays null. The home value
	 * is stored first, so it is set even when a later check throws.
	 */
	public Config(String home) throws Exception {
		Config.home = home;
		documentWrapper doc = null;

		// Datos del servidor
		File fhome = new File(home);
		if (!fhome.exists()) {
			throw new Exception("\tEl directorio " + fhome.getPath() + " no existe");
		}
		File fserver = new File(home + "/conf/datos-servidor.xml");
		if (!fserver.exists()) {
			throw new Exception("\tEl archivo " + fserver.getPath() + " no existe");
		}
		doc = new documentWrapper(fserver);
		proxyUserName = doc.getAttribute("proxy-user-name");
		proxyPassword = doc.getAttribute("proxy-password");
		proxyHost = doc.getAttribute("proxy-host");
		proxyPort = doc.getAttribute("proxy-port");
		AttrContainer conexion = doc.getContainer("conexiones-soap");
		servidor = conexion.getItem(0).getAttribute("servidor");
		nombreServidor = conexion.getItem(0).getAttribute("nombre");
		url = conexion.getItem(0).getAttribute("protocolo") + "://" + servidor;
		protocolo = conexion.getItem(0).getAttribute("protocolo");

		trustStore = doc.getAttribute("trust-store");
		trustStorePassword = doc.getAttribute("trust-store-password");

		// Datos de identificacion
		File fuser = new File(home + "/conf/privados.xml");
		if (!fuser.exists()) {
			throw new Exception("\tEl archivo " + fuser.getPath() + " no existe");
		}
		// Credentials are read from a separate file, privados.xml, in the same conf directory.
		doc = new documentWrapper(fuser);

		usuario = doc.getAttribute("login");
		password = doc.getAttribute("clave");
	}

	/**
	 * Returns the first entry whose code and version both match. It returns null when the data,
	 * the container or a match is absent. An entry that has a code but lacks a version attribute
	 * fails on the version comparison.
	 */
	public TipoDocumento getTipoDocumento(String codigo, String version, ContainerItem docServidor) {
		if (docServidor == null) {
			return null;
		}
		AttrContainer tiposDocumentos = docServidor.getContainer("tipos-documentos");
		if (tiposDocumentos == null) {
			return null;
		}
		for (int i = 0; i < tiposDocumentos.size(); i++) {
			ContainerItem d = tiposDocumentos.getItem(i);
			if (d.getAttribute("codigo") != null && d.getAttribute("codigo").equals(codigo)
					&& d.getAttribute("version").equals(version)) {
				return new TipoDocumento(this, d);
			}
		}
		return null;
	}

	/**
	 * Reads datos-servidor.xml again rather than using the values loaded by the constructor. A
	 * read error gives null. A missing file reaches the three-argument lookup as null, which also
	 * gives null.
	 */
	public TipoDocumento getTipoDocumento(String codigo, String version) {
		documentWrapper doc = null;
		try {
			doc = getDoc();
		} catch (Exception E) {
			return null;
		}
		TipoDocumento ret = getTipoDocumento(codigo, version, doc);
		return ret;
	}

	/**
	 * Returns null, without throwing, when the file is missing.
	 */
	public documentWrapper getDoc() throws Exception {
		String path = getHome() + "/conf/datos-servidor.xml";
		File f = new File(path);
		if (!f.exists()) {
			return null;
		}
		return new documentWrapper(f);
	}

	/**
	 * Loads the existing server file, replaces only the four proxy attributes, and saves it back
	 * to the same path. Errors are printed, not thrown. The static fields keep their old values
	 * until a new Config is built.
	 */
	public void creaDatosServidor(String proxyPort, String proxyHost, String proxyUser, String proxyPass) {
		try {
			documentWrapper file = new documentWrapper(new File(home + "/conf/datos-servidor.xml"));

			file.setAttribute("proxy-host", proxyHost);
			file.setAttribute("proxy-port", proxyPort);
			file.setAttribute("proxy-user-name", proxyUser);
			file.setAttribute("proxy-password", proxyPass);

			file.saveToFile(new File(home + "/conf/datos-servidor.xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same read-modify-save pattern as creaDatosServidor, applied to the login and clave
	 * attributes of privados.xml.
	 */
	public void creaPrivados(String login, String clave) {
		try {
			documentWrapper file = new documentWrapper(new File(home + "/conf/privados.xml"));

			file.setAttribute("login", login);
			file.setAttribute("clave", clave);

			file.saveToFile(new File(home + "/conf/privados.xml"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getServidor() {
		return servidor;
	}

	public String getUrl() {
		return url;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getPassword() {
		return password;
	}

	public String getNombreServidor() {
		return nombreServidor;
	}

	public String getHome() {
		return home;
	}

	public String getUsuarioProxy() {
		return proxyUserName;
	}

	public String getPasswordProxy() {
		return proxyPassword;
	}

	public String getHostProxy() {
		return proxyHost;
	}

	public String getPortProxy() {
		return proxyPort;
	}

	public String getProtocolo() {
		return protocolo;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}
}
