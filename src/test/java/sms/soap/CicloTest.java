/*
 * Each test gets a fresh SMS home from HomePrueba and its own document server on a free local
 * port, stopped afterwards. The first runs Start.main on a thread over message files it writes and
 * waits for each to reach its expected folder. The second calls ServidorSOAP directly and checks
 * how descomprimeDato treats bad input.
 */
package sms.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import servidor.ServidorDocumentos;
import sms.HomePrueba;
import sms.util.Util;

/** Start's cycle and ServidorSOAP's queries against the stand-in document server. */
public class CicloTest {
	private String home;
	private int puerto;
	private HttpServer servidor;

	@Before
	public void inicia() throws Exception {
		home = HomePrueba.prepara();
		// Binding port 0 lets the system pick a free port, which is read and then released so the
		// server can bind it.
		ServerSocket libre = new ServerSocket(0);
		puerto = libre.getLocalPort();
		libre.close();
		servidor = new ServidorDocumentos(System.getProperty("basedir") + "/stubs/datos", 0).inicia(puerto);
	}

	@After
	public void detiene() {
		servidor.stop(0);
	}

	@Test
	public void startLlevaCadaDocumentoASuCarpeta() throws Exception {
		// Output from earlier runs is removed so the existence checks below pass only for files
		// made by this run.
		borra(new File(home, "mensajes"));
		borra(new File(home, "xml"));
		File datos = new File(home, "conf/datos-servidor.xml");
		documentWrapper conf = new documentWrapper(datos);
		// Points the first conexiones-soap entry at the local server before Start reads the
		// configuration.
		conf.getContainer("conexiones-soap").getItem(0).setAttribute("servidor", "localhost:" + puerto);
		conf.saveToFile(datos);
		HomePrueba.escribe("mensajes", "SNA-GR-1.0-1.xml", "<Documento tipo='GR' version='1.0'><nro-manifiesto>M1</nro-manifiesto></Documento>");
		HomePrueba.escribe("mensajes", "SNA-GA-2.0-100.xml", "<Documento tipo='GA' version='2.0'><numero-referencia>100</numero-referencia></Documento>");
		// The test expects the resulting SNA-GA-2.0-999 document to end in xml/rechazados.
		Util.envioAnulacionGA("999", "0", "");
		HomePrueba.escribe("mensajes", "SNA-MIC-1.0-7.xml", "<Documento tipo='MIC' version='1.0'><numero-referencia>7</numero-referencia></Documento>");

		Thread start = new Thread(() -> Start.main(new String[0]));
		start.start();
		String[] esperados = { "xml/enviados/SNA-GR-1.0-1.xml", "xml/terminados/SNA-GA-2.0-100.xml", "xml/respuestas/respuesta-1-SNA-GA-2.0-100.xml",
				"xml/rechazados/SNA-GA-2.0-999.xml", "xml/invalidos/SNA-MIC-1.0-7.xml" };
		// Polls once a second for at most 60 seconds, stopping early once all five files exist.
		for (int s = 0; s < 60 && !existen(esperados); s++)
			Thread.sleep(1000);
		// Interrupting ends Start's cycle; join waits at most 10 seconds, so a stuck thread cannot
		// hold the test.
		start.interrupt();
		start.join(10000);

		for (String e : esperados)
			assertTrue(e, new File(home, e).exists());
		// The version downloaded with getXMLDocumento carries the server's acceptance date
		assertTrue(new documentWrapper(new File(home, esperados[1])).existAttribute("fecha-aceptacion"));
	}

	@Test(timeout = 60000)
	public void consultasDevuelvenElDocumentoAprobado() throws Exception {
		ServidorSOAP soap = new ServidorSOAP("http://localhost:" + puerto, false);
		Documento ga = new Documento(new Config(home),
				new documentWrapper("<Documento tipo='GA' version='2.0'><numero-referencia>200</numero-referencia></Documento>"));
		soap.enviaDocumento(ga, "demo", "demo");
		String id = soap.consultaDocumento(ga, "demo", "demo").getAttribute("id-documento-servidor");
		String hoy = Util.getDate(3, Calendar.getInstance());

		Vector tramitados = soap.getDocsTramitados("demo", "demo", hoy, hoy, "GA", "2.0");
		// Two entries are expected for today, and the one at index 1 must match the GA just sent
		// by reference and server id.
		assertEquals(2, tramitados.size());
		assertEquals("200", ((Hashtable) tramitados.get(1)).get("nroRef"));
		assertEquals(id, ((Hashtable) tramitados.get(1)).get("idServ"));
		assertEquals("200", new documentWrapper(soap.getDocsAprobados("demo", "demo", id)).getAttribute("numero-referencia"));
		// A third argument other than demo makes both queries answer with the string error.
		assertEquals("error", soap.getDocsTramitados("demo", "otra", hoy, hoy, "GA", "2.0").lastElement());
		assertEquals("error", soap.getDocsAprobados("demo", "otra", id));

		// A corrupt or truncated reply ends in an exception, not in an endless loop
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		DeflaterOutputStream salida = new DeflaterOutputStream(zlib);
		salida.write("<Documento tipo='Registros' version='1.0'/>".getBytes());
		salida.close();
		// Plain text and a zlib stream cut in half must each raise IllegalArgumentException. fail
		// fires if descomprimeDato returns, and the 60000 ms timeout catches a call that never
		// ends.
		for (byte[] malo : new byte[][] { "no es zlib".getBytes(), Arrays.copyOf(zlib.toByteArray(), zlib.size() / 2) })
			try {
				soap.descomprimeDato(malo);
				fail(new String(malo));
			} catch (IllegalArgumentException e) {
			}
	}

	private boolean existen(String[] rutas) {
		for (String r : rutas)
			if (!new File(home, r).exists())
				return false;
		return true;
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; listFiles
	 * returns null for plain files and missing paths, which ends the recursion.
	 */
	private static void borra(File f) {
		File[] hijos = f.listFiles();
		for (int i = 0; hijos != null && i < hijos.length; i++)
			borra(hijos[i]);
		f.delete();
	}
}
