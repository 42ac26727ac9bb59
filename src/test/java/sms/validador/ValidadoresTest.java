/*
 * Runs the per-type validators of sms.validador on XML written into entrada and checks what they
 * write into mensajes under the name given as second argument. A valid document is rewritten there
 * with its fields, and any version other than the validator's own is refused with nothing written.
 * It also checks that the emisor configuration reaches GR documents, that repeated validation
 * keeps the count of open descriptors from growing with each round, and that Validador moves
 * documents with a bad extension, of type MIC, or with a name lacking the expected parts into
 * xml/invalidos.
 */
package sms.validador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.HomePrueba;
import sms.soap.CarpetaDoc;
import sms.soap.Config;
import sms.soap.Documento;
import sms.util.Util;

public class ValidadoresTest {
	private static String home;

	@BeforeClass
	public static void prepara() throws Exception {
		home = HomePrueba.prepara();
	}

	/**
	 * Reads back a document that a validator wrote into mensajes under that name.
	 */
	private static documentWrapper enMensajes(String nombre) throws Exception {
		return new documentWrapper(new File(home, "mensajes/" + nombre));
	}

	@Test
	public void grLlevaElRutDelEmisorYRechazaOtraVersion() throws Exception {
		// creaEmisorConf takes a Vector whose second element holds the emisor fields. The fields
		// become attributes of conf/emisor.xml.
		Hashtable emisor = new Hashtable();
		emisor.put("cdPais", "CL");
		emisor.put("nacionalidad", "CL");
		emisor.put("nombre", "Emisor de Prueba");
		emisor.put("tpId", "RUT");
		emisor.put("valorId", "76123456-0");
		Vector datos = new Vector();
		datos.add("cabecera");
		datos.add(emisor);
		Util.creaEmisorConf(datos);
		assertEquals("Emisor de Prueba", new documentWrapper(new File(home, "conf/emisor.xml")).getAttribute("nombre"));

		String gr = "<Documento tipo='GR' version='1.0'><nro-manifiesto>M1</nro-manifiesto>"
				+ "<Items><Item cantidad='2' peso='10'/><Item cantidad='1'/></Items></Documento>";
		assertTrue(new GRv10(HomePrueba.escribe("entrada", "gr.xml", gr), "SNA-GR-1.0-1.xml").isValid());
		documentWrapper escrito = enMensajes("SNA-GR-1.0-1.xml");
		assertEquals("GR", escrito.getDocType());
		assertEquals("76123456-0", escrito.getAttribute("emisor"));
		assertEquals("I", escrito.getAttribute("tipo-accion"));
		assertEquals(2, escrito.getContainer("Items").size());
		assertEquals("2", escrito.getContainer("Items").getItem(0).getAttribute("cantidad"));

		// The same GR marked 2.0 fails and leaves no file in mensajes.
		assertFalse(new GRv10(HomePrueba.escribe("entrada", "gr.xml", gr.replace("1.0", "2.0")), "SNA-GR-2.0-1.xml").isValid());
		assertFalse(new File(home, "mensajes/SNA-GR-2.0-1.xml").exists());
	}

	@Test
	public void emisorYValidadoresCierranSusArchivos() throws Exception {
		String gr = HomePrueba.escribe("entrada", "gr.xml", "<Documento tipo='GR' version='1.0'/>");
		String anu = HomePrueba.escribe("entrada", "anu.xml", "<Documento tipo='ANU' version='1.0'><numero-referencia>C-1</numero-referencia></Documento>");
		// Counts this process's descriptors in /proc/self/fd only after the first round, so that
		// round's one-time setup is excluded.
		int abiertos = 0;
		for (int i = 0; i < 11; i++) {
			if (i == 1)
				abiertos = new File("/proc/self/fd").list().length;
			Util.creaEmisorConf(new Vector());
			assertTrue(new GRv10(gr, "SNA-GR-1.0-1.xml").isValid());
			assertTrue(new CourierANUv10(anu, "SNA-ANU-1.0-C.(45).1.xml").isValid());
		}
		// Ten more rounds must add fewer than ten descriptors, which rules out one descriptor left
		// open per round.
		assertTrue(abiertos + " -> " + new File("/proc/self/fd").list().length, new File("/proc/self/fd").list().length < abiertos + 10);
	}

	@Test
	public void courierAnulacionExigeNumeroReferencia() throws Exception {
		// A courier annulment with tipo-accion A, one Fecha, and two Observaciones, one of which
		// has no contenido.
		String anu = "<Documento tipo='ANU' version='1.0'><tipo-accion>A</tipo-accion><numero-referencia>C-9</numero-referencia>"
				+ "<Fechas><Fecha nombre='emision' valor='01-01-2026'/></Fechas>"
				+ "<Observaciones><Observacion nombre='motivo' contenido='error'/><Observacion nombre='otro'/></Observaciones></Documento>";
		assertTrue(new CourierANUv10(HomePrueba.escribe("entrada", "anu.xml", anu), "SNA-ANU-1.0-C-9.xml").isValid());
		documentWrapper escrito = enMensajes("SNA-ANU-1.0-C-9.xml");
		assertEquals("C-9", escrito.getAttribute("numero-referencia"));
		assertEquals("emision", escrito.getContainer("Fechas").getItem(0).getAttribute("nombre"));
		// The observation without contenido is kept as well.
		assertEquals(2, escrito.getContainer("Observaciones").size());

		String sinReferencia = anu.replace("<numero-referencia>C-9</numero-referencia>", "");
		// Without numero-referencia, the courier annulment is refused.
		assertFalse(new CourierANUv10(HomePrueba.escribe("entrada", "anu.xml", sinReferencia), "SNA-ANU-1.0-C-10.xml").isValid());
	}

	@Test
	public void cadaValidadorAceptaSuTipoYRechazaOtraVersion() throws Exception {
		// Each pair gives a validator class name: type, then v, then the version without its dot,
		// so GA 2.0 gives GAv20.
		String[][] tipos = { { "MFTOA", "2.0" }, { "GA", "2.0" }, { "MFTO", "1.0" }, { "BL", "1.0" }, { "MFTOC", "1.0" },
				{ "GTIME", "1.0" }, { "BTI", "1.0" }, { "TIF", "1.0" } };
		for (String[] t : tipos) {
			// The class is reached by name through reflection and used only through its two-String
			// constructor and isValid.
			Constructor c = Class.forName("sms.validador." + t[0] + "v" + t[1].replace(".", "")).getConstructor(String.class, String.class);
			// A minimal annulment with tipo-accion N, a server id and a reference, which each
			// listed validator must accept and copy into mensajes.
			String xml = "<Documento tipo='" + t[0] + "' version='" + t[1] + "'><tipo-accion>N</tipo-accion>"
					+ "<id-documento-servidor>7</id-documento-servidor><numero-referencia>R1</numero-referencia></Documento>";
			String doc = "SNA-" + t[0] + "-" + t[1] + "-R1.xml";
			Object valido = c.newInstance(HomePrueba.escribe("entrada", "v.xml", xml), doc);
			assertTrue(t[0], (Boolean) valido.getClass().getMethod("isValid").invoke(valido));
			assertEquals(t[0], "R1", enMensajes(doc).getAttribute("numero-referencia"));
			assertEquals(t[0], "7", enMensajes(doc).getAttribute("id-documento-servidor"));

			// The version text appears only in the version attribute, so replace changes just that
			// attribute to 9.9, which must be refused.
			Object otraVersion = c.newInstance(HomePrueba.escribe("entrada", "v.xml", xml.replace(t[1], "9.9")), "otra.xml");
			assertFalse(t[0], (Boolean) otraVersion.getClass().getMethod("isValid").invoke(otraVersion));
		}
	}

	@Test
	public void validadorMandaAInvalidosLaExtensionMalaYElMic() throws Exception {
		// mensajes is both where the files lie and the CarpetaDoc handed to the documents.
		CarpetaDoc mensajes = new CarpetaDoc("mensajes", home + "/mensajes");
		String xml = "<Documento tipo='GA' version='2.0'><numero-referencia>5</numero-referencia></Documento>";
		// corto is built from XML and then pointed at a.x, a name with none of the server, type
		// and version parts.
		Documento corto = new Documento(new Config(home), new documentWrapper(xml));
		corto.setArchivoOrigen(new File(HomePrueba.escribe("mensajes", "a.x", xml)));
		Documento[] docs = { new Documento(new File(HomePrueba.escribe("mensajes", "SNA-GA-2.0-5.txt", xml)), mensajes),
				new Documento(new File(HomePrueba.escribe("mensajes", "SNA-MIC-1.0-6.xml", xml)), mensajes), corto,
				new Documento(new File(HomePrueba.escribe("mensajes", "SNA-GA-2.0-5.xml", xml)), mensajes) };

		// Of the four documents, only SNA-GA-2.0-5.xml is valid. The .txt extension, the MIC type
		// and the name a.x each move their file from mensajes to xml/invalidos under home.
		Validador val = new Validador(Util.getPATH(), docs);
		assertEquals(1, val.getValidos().length);
		assertEquals("SNA-GA-2.0-5.xml", val.getValidos()[0].getFileSrc());
		for (String nombre : new String[] { "SNA-GA-2.0-5.txt", "SNA-MIC-1.0-6.xml", "a.x" }) {
			assertTrue(nombre, new File(home, "xml/invalidos/" + nombre).exists());
			assertFalse(nombre, new File(home, "mensajes/" + nombre).exists());
		}
	}
}
