/*
 * Tests Util's static helpers against a test home prepared once for the class. It covers annulment
 * messages written to mensajes, RUT checking, decoding a reference from a file name, dates by hour
 * kind, in-place rewrites of a message file, and the daily logs. Files are read back as
 * ISO-8859-1, so the expected texts, including the ñ, are compared byte for byte.
 */
package sms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Test;

import sms.HomePrueba;

public class UtilTest {
	private static String home;

	@BeforeClass
	public static void prepara() throws Exception {
		home = HomePrueba.prepara();
	}

	/**
	 * Decodes the whole file as ISO-8859-1, so line breaks and non-ASCII characters compare
	 * exactly.
	 */
	private static String lee(String archivo) throws Exception {
		return new String(Files.readAllBytes(new File(archivo).toPath()), "ISO-8859-1");
	}

	@Test
	public void anulacionesQuedanEnMensajesConSusCampos() throws Exception {
		// Creates mensajes first, because the annulment helpers write their files there.
		new File(home, "mensajes").mkdirs();
		// A GA annulment is a GA 2.0 document with tipo-accion N, saved as
		// SNA-GA-2.0-<reference>.xml with the server id, the reference and the text.
		Util.envioAnulacionGA("77", "123", "anulaci\u00f3n");
		documentWrapper ga = new documentWrapper(new File(home, "mensajes/SNA-GA-2.0-77.xml"));
		assertEquals("GA", ga.getDocType());
		assertEquals("2.0", ga.getVersion());
		assertEquals("N", ga.getAttribute("tipo-accion"));
		assertEquals("123", ga.getAttribute("id-documento-servidor"));
		assertEquals("77", ga.getAttribute("numero-referencia"));
		assertEquals("anulaci\u00f3n", ga.getAttribute("contenido"));

		// The MA annulment is an MFTOA document, and an empty text leaves out contenido
		// altogether.
		Util.envioAnulacionMA("78", "124", "");
		documentWrapper ma = new documentWrapper(new File(home, "mensajes/SNA-MFTOA-2.0-78.xml"));
		assertEquals("MFTOA", ma.getDocType());
		assertEquals("78", ma.getAttribute("numero-referencia"));
		assertFalse(ma.existAttribute("contenido"));
	}

	@Test
	public void rutConPuntosGuionYDigitoK() {
		// The check digit after the dash must match the digits. Dots are allowed, K is accepted as
		// a check digit, and a letter among the digits fails.
		assertTrue(Util.isRutValido("12.345.678-5"));
		assertFalse(Util.isRutValido("12.345.678-4"));
		assertTrue(Util.isRutValido("10.000.013-K"));
		assertFalse(Util.isRutValido("12.3a5.678-5"));
	}

	@Test(timeout = 20000)
	public void referenciaDesdeNombreDeArchivo() {
		// .(45). decodes to '-' and .(47). to '/'. An unclosed .(47 stays as it is, and the
		// timeout fails a parse that never returns.
		assertEquals("12-3/4", Util.transformaNombreArchivoANumeroRef("12.(45).3.(47).4"));
		assertEquals("12-3.(47", Util.transformaNombreArchivoANumeroRef("12.(45).3.(47"));
	}

	@Test
	public void fechasSegunTipoDeHora() {
		Calendar c = new GregorianCalendar(2026, Calendar.MARCH, 5);
		// Hour kind 2 gives the date with 23:59, kind 3 the date alone, and kind 7 an empty
		// string. Kinds 1 and 4 add a time after two spaces, which is checked only by its H:mm
		// shape.
		assertEquals("05-03-2026 23:59", Util.getDate(2, c));
		assertEquals("05-03-2026", Util.getDate(3, c));
		assertEquals("", Util.getDate(7, c));
		assertTrue(Util.getDate(1, c), Util.getDate(1, c).matches("05-03-2026  \\d{1,2}:\\d\\d"));
		assertTrue(Util.getDate(4, c), Util.getDate(4, c).matches("05-03-2026  \\d{1,2}:\\d\\d"));
	}

	@Test
	public void reescriturasDelArchivoDeMensaje() throws Exception {
		String original = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n<Documento tipo='GA' version='2.0'>\n<viejo>\nx\u00f1\n</viejo>\n</Documento>\n";
		// The file is written without its XML declaration. The rewrites below must put it back,
		// which is why each expected text is the full original.
		String archivo = HomePrueba.escribe("entrada", "marca.xml", original.substring(original.indexOf('\n') + 1));
		// The mark goes on its own line after the last text line and before </viejo>.
		Util.marcaDocEnviado(archivo, "<!-- enviado -->");
		assertEquals(original.replace("x\u00f1\n", "x\u00f1\n<!-- enviado -->\n"), lee(archivo));
		// The mark is found by the text given, its line is removed, and true is returned.
		assertTrue(Util.deleteMarcaDocEnviado(archivo, "enviado"));
		assertEquals(original, lee(archivo));

		// Both the opening and the closing tag are renamed.
		Util.setNuevoTag("viejo", "nuevo", archivo);
		assertEquals(original.replace("viejo", "nuevo"), lee(archivo));

		// Doubling every line break adds empty lines. newFile writes a copy without them, and
		// reBuildFile removes them in place.
		Files.write(new File(archivo).toPath(), original.replace("\n", "\n\n").getBytes("ISO-8859-1"));
		Util.newFile(archivo, archivo + ".copia");
		assertEquals(original, lee(archivo + ".copia"));
		Util.reBuildFile(archivo);
		assertEquals(original, lee(archivo));
	}

	@Test
	public void logsDelDia() throws Exception {
		// Log files are named by today's date in ddMMyyyy form, as a smsLog .log and a dataLog
		// .txt.
		String fecha = new SimpleDateFormat("ddMMyyyy").format(new Date());
		Util.creaLog("primera linea");
		Util.creaLog("segunda linea");
		// Uses endsWith because the day's log may already hold earlier lines.
		assertTrue(lee(home + "/log/smsLog-" + fecha + ".log").endsWith("primera linea\nsegunda linea\n"));

		LogDTO log = new LogDTO();
		log.setNroReferencia("R1");
		log.setFhInicio("i");
		log.setFhTermino("t");
		log.setTpoProceso("3");
		log.setTotMemoria("100");
		log.setMemInicio("10");
		log.setMemTermino("20");
		log.setMemUsada("10");
		log.setTpDocumento("GA");
		log.setTpRutina("envio");
		log.setTpAccion("I");
		// The LogDTO is written as one line of its eleven fields in the order set above, each
		// followed by ';'.
		Util.creaLog(log);
		assertTrue(lee(home + "/log/dataLog-" + fecha + ".txt").endsWith("R1;i;t;3;100;10;20;10;GA;envio;I;\n"));
	}
}
