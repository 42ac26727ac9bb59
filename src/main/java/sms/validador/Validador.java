/*
 * Sorts a batch of message documents into valid and invalid ones by the type and version read from
 * each file name, running a type-specific validator on recognized XML files. The constructor does
 * all the work through init, so getValidos only returns what that pass produced. Invalid files are
 * moved from mensajes under Util.getPATH() into xml/invalidos.
 */
package sms.validador;

import java.io.File;
import java.util.Vector;

import sms.soap.Documento;
import sms.soap.Start;
import sms.util.Util;

public class Validador {
	private String path;
	/**
	 * Both arrays start empty, so getValidos returns a zero-length array rather than null if init
	 * fails before filling validos.
	 */
	private Documento docs[] = new Documento[0];
	private Documento validos[] = new Documento[0];

	/**
	 * path is the base folder isValid reads from; null entries in docs are skipped.
	 */
	public Validador(String path, Documento[] docs) {
		this.path = path;
		this.docs = docs;
		init();
	}

	private void init() {
		Vector valid = new Vector();
		Vector invalid = new Vector();
		try {
			for (int i = 0; i < docs.length; i++) {
				if (docs[i] != null) {
					String tpDoc = docs[i].getFileSrc();
					// The extension check ignores case. A name shorter than four characters has no
					// .xml extension and joins the invalid ones.
					if (tpDoc.toLowerCase().endsWith(".xml")) {
						// Nombre esperado: <prefijo>-<tipo>-<version>-<resto>.xml
						if (tpDoc.indexOf("-") != -1) {
							// Example: "X-GA-2.0-7.xml" leaves "GA-2.0-7.xml", giving tpDoc "GA"
							// and version "2.0-7.xml", which is then trimmed to "2.0".
							tpDoc = tpDoc.substring(tpDoc.indexOf("-") + 1, tpDoc.length());
							String version = tpDoc;
							if (tpDoc.indexOf("-") != -1) {
								tpDoc = tpDoc.substring(0, tpDoc.indexOf("-"));
								version = version.substring(version.indexOf("-") + 1, version.length());
								if (version.indexOf("-") != -1) {
									version = version.substring(0, version.indexOf("-"));
									// A name with fewer than three dashes, or a pair existeTPDoc
									// rejects, joins neither list, so that file is neither
									// returned nor moved.
									if (existeTPDoc(tpDoc, version)) {
										if (isValid(path + Util.getSEPARADOR() + "mensajes" + Util.getSEPARADOR() + docs[i].getFileSrc(), docs[i].getFileSrc(), tpDoc, version)) {
											valid.add(docs[i]);
										} else {
											invalid.add(docs[i]);
										}
									}
								}
							}
						}
					}
					// Agrega al grupo de invalidos
					else {
						invalid.add(docs[i]);
						Start.pe("\t=> [" + docs[i].getFileSrc() + "]: Documento con extension Invalida.-");
					}
				}
			}
			// The raw Vector holds Object, so each entry is cast while copying into the typed
			// array.
			this.validos = new Documento[valid.size()];
			for (int j = 0; j < valid.size(); j++) {
				this.validos[j] = (Documento) valid.get(j);
			}
			if (!invalid.isEmpty()) {
				if (!new File(Util.getPATH() + Util.getSEPARADOR() + "xml" + Util.getSEPARADOR() + "invalidos").exists()) {
					new File(Util.getPATH() + Util.getSEPARADOR() + "xml" + Util.getSEPARADOR() + "invalidos").mkdirs();
				}
				for (int k = 0; k < invalid.size(); k++) {
					Documento doc = (Documento) invalid.get(k);
					// Each file is copied before it is deleted from mensajes; both paths use
					// Util.getPATH(), not the path field.
					Util.newFile(Util.getPATH() + Util.getSEPARADOR() + "mensajes" + Util.getSEPARADOR() + doc.getFileSrc(), Util.getPATH() + Util.getSEPARADOR() + "xml" + Util.getSEPARADOR() + "invalidos" + Util.getSEPARADOR() + doc.getFileSrc());
					Util.deleteFile(Util.getPATH() + Util.getSEPARADOR() + "mensajes" + Util.getSEPARADOR() + doc.getFileSrc());
				}
			}
		} catch (Exception e) {
			// An exception ends the pass early; files not yet moved stay in mensajes.
			e.printStackTrace();
		}
	}

	/**
	 * Exact, case-sensitive match against the accepted type and version pairs.
	 */
	private boolean existeTPDoc(String tpDoc, String version) {
		if (tpDoc.equals("MFTOA") && version.equals("2.0"))
			return true;
		else if (tpDoc.equals("GA") && version.equals("2.0"))
			return true;
		else if (tpDoc.equals("MFTO") && version.equals("1.0"))
			return true;
		else if (tpDoc.equals("BL") && version.equals("1.0"))
			return true;
		else if (tpDoc.equals("MIC") && version.equals("1.0"))
			return true;
		else if (tpDoc.equals("MFTOC") && version.equals("1.0"))
			return true;
		else if (tpDoc.equals("GTIME") && version.equals("1.0"))
			return true;
		else if (tpDoc.equals("GR") && version.equals("1.0"))
			return true;
		else if (tpDoc.equals("BTI") && version.equals("1.0"))
			return true;
		else if (tpDoc.equals("TIF") && version.equals("1.0"))
			return true;
		return false;
	}

	/**
	 * Builds the validator for the pair from the full path and the bare file name. BL matches any
	 * version here, but only BL 1.0 passes existeTPDoc.
	 */
	private boolean isValid(String file, String doc, String tpDoc, String version) {
		if (tpDoc.equals("MFTOA") && version.equals("2.0")) {
			return new MFTOAv20(file, doc).isValid();
		} else if (tpDoc.equals("GA") && version.equals("2.0")) {
			return new GAv20(file, doc).isValid();
		} else if (tpDoc.equals("MFTO") && version.equals("1.0")) {
			return new MFTOv10(file, doc).isValid();
		} else if (tpDoc.equals("BL")) {
			return new BLv10(file, doc).isValid();
		} else if (tpDoc.equals("MIC")) {
			// MIC only prints a notice and falls through to return false, so MIC files are counted
			// invalid and moved.
			Start.pe("\t<<<Validaci\u00c3\u00b3n no Implementada para Documentos MIC>>>");
		}
		else if (tpDoc.equals("MFTOC") && version.equals("1.0")) {
			return new MFTOCv10(file, doc).isValid();
		} else if (tpDoc.equals("GTIME") && version.equals("1.0")) {
			return new GTIMEv10(file, doc).isValid();
		} else if (tpDoc.equals("GR") && version.equals("1.0")) {
			return new GRv10(file, doc).isValid();
		} else if (tpDoc.equals("BTI") && version.equals("1.0")) {
			return new BTIv10(file, doc).isValid();
		} else if (tpDoc.equals("TIF") && version.equals("1.0")) {
			return new TIFv10(file, doc).isValid();
		}
		return false;
	}

	/**
	 * @return the validos
	 */
	public Documento[] getValidos() {
		return validos;
	}
}
