package sms;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sms.soap.Start;
import sms.util.Util;

/**
 * Makes the tests' working directory an SMS home from the conf/ template that ships with the code.
 */
public class HomePrueba {

	public static String prepara() throws Exception {
		String home = Util.getPATH();
		File plantilla = new File(System.getProperty("basedir"), "conf");
		new File(home, "conf").mkdirs();
		Files.copy(new File(plantilla, "datos-servidor.xml").toPath(), new File(home, "conf/datos-servidor.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		documentWrapper privados = new documentWrapper(new File(plantilla, "privados.xml"));
		privados.setAttribute("sms-home", home);
		privados.saveToFile(new File(home, "conf/privados.xml"));
		Start.sms_home = home;
		return home;
	}

	/** Writes an XML document under the home and returns its path. */
	public static String escribe(String carpeta, String nombre, String xml) throws Exception {
		File f = new File(Util.getPATH() + "/" + carpeta, nombre);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("<?xml version='1.0' encoding='ISO-8859-1' ?>\n" + xml).getBytes("ISO-8859-1"));
		return f.getPath();
	}
}
