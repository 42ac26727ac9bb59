/*
 * Checks that Config writes what creaPrivados and creaDatosServidor receive: a second Config on
 * the same home must read back the account, the proxy port, host, user and password, the unchanged
 * server name and the GA 2.0 type. The port is passed before the host.
 */
package sms.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import sms.HomePrueba;

public class ConfigTest {

	/**
	 * Calls HomePrueba.prepara again after the test, because the test rewrote the configuration
	 * files under home.
	 */
	@After
	public void restaura() throws Exception {
		HomePrueba.prepara();
	}

	@Test
	public void creaPrivadosYCreaDatosServidorReescribenSuArchivo() throws Exception {
		String home = HomePrueba.prepara();
		Config conf = new Config(home);
		conf.creaPrivados("nuevo", "secreto");
		conf.creaDatosServidor("3128", "proxy.local", "usuario-proxy", "clave-proxy");

		Config leida = new Config(home);
		assertEquals("nuevo", leida.getUsuario());
		assertEquals("secreto", leida.getPassword());
		assertEquals("proxy.local", leida.getHostProxy());
		assertEquals("3128", leida.getPortProxy());
		assertEquals("usuario-proxy", leida.getUsuarioProxy());
		assertEquals("clave-proxy", leida.getPasswordProxy());
		assertEquals("SNA", leida.getNombreServidor());
		assertNotNull(leida.getTipoDocumento("GA", "2.0"));
	}
}
