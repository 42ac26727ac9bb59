/*
 * Exercises Documento on files written into the entrada folder of a test home. It covers reading
 * server, type, version and reference from a file name, building names from a type's extra
 * attributes, numbering references per type through Config, and moving documents into a
 * CarpetaDoc. The home is prepared once for the whole class, so each test that changes shared
 * files resets or deletes them itself.
 */
package sms.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.HomePrueba;
import sms.util.Util;

public class DocumentoTest {
	private static String home;

	@BeforeClass
	public static void prepara() throws Exception {
		home = HomePrueba.prepara();
	}

	/**
	 * Writes xml into entrada under that name with HomePrueba.escribe and wraps the written file.
	 * No CarpetaDoc is given.
	 */
	private static Documento documento(String nombre, String xml) throws Exception {
		return new Documento(new File(HomePrueba.escribe("entrada", nombre, xml)), null);
	}

	/**
	 * With the timeout, a name parse that never returns fails the test instead of stalling the
	 * run.
	 */
	@Test(timeout = 20000)
	public void nombreConYSinAccion() throws Exception {
		Documento conAccion = documento("SNA-GA-2.0-M-12.(47).5.xml", "<Documento tipo='GA' version='2.0'/>");
		assertEquals("SNA", conAccion.getCodigoServidor());
		assertEquals("GA", conAccion.getCodigoTipoDocumento());
		assertEquals("2.0", conAccion.getVersionTipoDocumento());
		// In the name, .(47). reads as '/' in the reference, so 12.(47).5 gives 12/5. The M
		// between the version and the reference is not part of the reference.
		assertEquals("12/5", conAccion.getNumeroReferencia());
		assertEquals("77", documento("SNA-GA-2.0-77.xml", "<Documento tipo='GA' version='2.0'/>").getNumeroReferencia());
		// An escape with no closing dot stays literal, so 12.(47 is kept as written.
		assertEquals("12.(47", documento("SNA-GA-2.0-12.(47.xml", "<Documento tipo='GA' version='2.0'/>").getNumeroReferencia());
		try {
			// A name with only the server and type parts must be refused with a message containing
			// "mal formado".
			documento("SNA-GA.xml", "<Documento tipo='GA' version='2.0'/>");
			fail("nombre corto aceptado");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("mal formado") >= 0);
		}
		// creaNmArchivo writes a '-' inside the reference as .(45)., so 12-3 becomes 12.(45).3 and
		// the reference stays a single dash-separated field.
		assertEquals("SNA-GA-2.0-12.(45).3.xml", Util.creaNmArchivo(documento("SNA-GA-2.0-12-3.xml", "<Documento tipo='GA' version='2.0'/>")));
	}

	@Test
	public void nombreDeArchivoConAtributosExtraDelTipo() throws Exception {
		// Adds an atributos-extra container to the BL type in datos-servidor.xml naming nave and
		// Items, then saves the file. BL documents read after this build their names from those
		// two elements.
		documentWrapper servidor = new documentWrapper(new File(home, "conf/datos-servidor.xml"));
		AttrContainer tipos = servidor.getContainer("tipos-documentos");
		for (int i = 0; i < tipos.size(); i++)
			if (tipos.getItem(i).getAttribute("codigo").equals("BL")) {
				AttrContainer extra = tipos.getItem(i).addContainer("atributos-extra", "atributo");
				extra.addItem().setAttribute("nombre-atributo", "nave");
				extra.addItem().setAttribute("nombre-atributo", "Items");
			}
		servidor.saveToFile(new File(home, "conf/datos-servidor.xml"));
		try {
			String bl = "<Documento tipo='BL' version='1.0'><nave>Aurora</nave><Items><Item a='1'/><Item a='2'/></Items></Documento>";
			// Each extra attribute adds one name part. A text element gives its value, (Aurora). A
			// container gives its item count and name, (2 Items). An '=' in the reference is
			// written .(61).
			assertEquals("SNA-BL-1.0-B.(61).7-(Aurora)-(2 Items).xml", documento("SNA-BL-1.0-B=7.xml", bl).getNombreArchivo());
			// A name that already has the extra parts must come out unchanged, with the parts not
			// added twice.
			assertEquals("SNA-BL-1.0-B.(61).7-(Aurora)-(2 Items).xml", documento("SNA-BL-1.0-B.(61).7-(Aurora)-(2 Items).xml", bl).getNombreArchivo());
			String modificacion = bl.replace("<nave>", "<tipo-accion>M</tipo-accion><nave>");
			// With tipo-accion M, the extra parts are left out of the name.
			assertEquals("SNA-BL-1.0-B.(61).7.xml", documento("SNA-BL-1.0-B=7.xml", modificacion).getNombreArchivo());
		} finally {
			// Runs in finally so the edited datos-servidor.xml is handled even when an assertion
			// fails.
			HomePrueba.prepara();
		}
	}

	@Test
	public void siguienteNumeroPorTipoYSoloGuardaSiSePide() throws Exception {
		// Deleting servidor-numeros.xml makes the counters below start at 1.
		new File(home, "servidor-numeros.xml").delete();
		Config conf = new Config(home);
		TipoDocumento ga = conf.getTipoDocumento("GA", "2.0");
		// siguienteNumero(false) only peeks and so repeats 1. The no-argument form stores the
		// number and advances: 1, then 2, so the next peek gives 3.
		assertEquals(1, ga.siguienteNumero(false));
		assertEquals(1, ga.siguienteNumero(false));
		assertEquals(1, ga.siguienteNumero());
		assertEquals(2, ga.siguienteNumero());
		// Counters are per type: BL starts at 1 while GA is at 2. Config keeps the GA count across
		// getTipoDocumento calls.
		assertEquals(1, conf.getTipoDocumento("BL", "1.0").siguienteNumero());
		assertEquals(3, conf.getTipoDocumento("GA", "2.0").siguienteNumero(false));

		// A document with no reference takes the next GA number, 3. It appears in both the file
		// name and its numero-referencia attribute.
		Documento sinReferencia = new Documento(conf, new documentWrapper("<Documento tipo='GA' version='2.0'/>"));
		assertTrue(sinReferencia.getNombreArchivo().endsWith("-GA-2.0-3.xml"));
		assertEquals("3", sinReferencia.getDocXML().getAttribute("numero-referencia"));
	}

	@Test
	public void mueveDocumentoConNombreNuevoOSobreescribiendo() throws Exception {
		String xml = "<Documento tipo='GA' version='2.0'><numero-referencia>9</numero-referencia></Documento>";
		File destino = new File(home, "destino");
		Util.cleanDir("destino");
		CarpetaDoc carpeta = new CarpetaDoc("destino", destino.getPath());
		carpeta.mueveDocumento(documento("SNA-GA-2.0-9.(47).1.xml", xml));
		Documento segundo = documento("SNA-GA-2.0-9.(47).1.xml", xml.replace(">9<", ">9b<"));
		// This matches even though the XML reference is 9b, so the match rests on the reference in
		// the file name, 9/1.
		assertTrue(carpeta.contieneNumeroReferencia(segundo));
		// Without overwrite, the first file stays. The second gets -(destino-1) before .xml,
		// becomes the document's archivo origen, and leaves entrada.
		carpeta.mueveDocumento(segundo);
		assertEquals(new File(destino, "SNA-GA-2.0-9.(47).1-(destino-1).xml"), segundo.getArchivoOrigen());
		assertFalse(new File(home, "entrada/SNA-GA-2.0-9.(47).1.xml").exists());
		// The alternative name still reads as the same document
		assertEquals("SNA-GA-2.0-9.(47).1.xml", segundo.getNombreArchivo());
		// Both files in destino read reference 9/1 from their names.
		for (Documento d : carpeta.getDocumentos())
			assertEquals("9/1", d.getNumeroReferencia());

		// With true, the file of the same name is overwritten: its content becomes 9c and destino
		// still holds two files.
		carpeta.mueveDocumento(documento("SNA-GA-2.0-9.(47).1.xml", xml.replace(">9<", ">9c<")), true);
		assertEquals("9c", new documentWrapper(new File(destino, "SNA-GA-2.0-9.(47).1.xml")).getAttribute("numero-referencia"));
		assertEquals(2, destino.list().length);
	}
}
