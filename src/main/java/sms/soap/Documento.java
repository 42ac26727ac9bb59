/*
 * Represents one document as a document type, a reference number and, optionally, a source file
 * with its lazily loaded XML. A Documento is built either by parsing a file name into server,
 * type, version, optional action and reference, or directly from a type and parsed XML.
 * getNombreArchivo goes the other way and produces the canonical file name. It derives the
 * reference from the current file or from the type's sequence, and appends extra-attribute info.
 * Reference characters that cannot appear in file names are encoded as ".(code)." and decoded by
 * the two static transforms.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Documentos: tienen un tipo, un numero de referencia y un File
 */
public class Documento {
	private File archivoOrigen = null;
	private documentWrapper docXML = null;
	private String codigoServidor;
	private String codigoTipoDocumento;
	private String numeroReferencia;
	private String version;
	private String tipoAccion = null; // I, M, A, N, V o null
	private TipoDocumento tipoDocumento = null;
	private CarpetaDoc enCarpeta = null;

	/**
	 * Parses names such as "srv-fac-2-M-123.xml" into server srv, type fac, version 2, action M
	 * and reference 123. "srv-fac-2-123.xml" gives no action. The type is then looked up in the
	 * server configuration, and the constructor throws if it is not found.
	 */
	public Documento(File archivo, CarpetaDoc enCarpeta) throws Exception {
		this.archivoOrigen = archivo;
		// Assumes a four-character extension such as ".xml".
		String nombreSinExtension = archivo.getName().substring(0, archivo.getName().length() - 4);
		StringTokenizer stok = new StringTokenizer(nombreSinExtension, "-");
		int i = 0;
		String acciones = "IMANV";
		
		// Formato del nombre: servidor-tipo-version-[accion-]numeroReferencia...
		while (stok.hasMoreTokens()) {
			// The counter stops at 5, so tokens after the reference, such as extra info, are read
			// and ignored.
			i = i >= 5 ? 5 : i + 1;
			String t = stok.nextToken();
			switch (i) {
			case 1:
				this.codigoServidor = t;
				break;
			case 2:
				this.codigoTipoDocumento = t;
				break;
			case 3:
				this.version = t;
				break;
			case 4:
				// A single letter from "IMANV" in the fourth position is taken as the action, and
				// the next token becomes the reference.
				if (t != null && t.length() == 1 && acciones.indexOf(t) >= 0) {
					tipoAccion = t;
					if (stok.hasMoreTokens()) {
						t = stok.nextToken();
					} else
						t = null;
				}
				if (t != null)
					this.numeroReferencia = t;
				break;
			default:
				break;
			}
		}
		// Fewer than four dash-separated parts means there was no reference position at all.
		if (i < 4)
			throw new Exception("\tEl nombre del archivo '" + archivo.getName() + "' esta mal formado");
		// Decodes ".(code)." sequences written by transformaNumeroRefANombreArchivo.
		numeroReferencia = Documento.transformaNombreArchivoANumeroRef(numeroReferencia);

		Config conf = new Config(Start.sms_home);
		if (conf == null)
			throw new Exception("\tNo se encuentra el servidor " + this.codigoServidor);
		this.tipoDocumento = conf.getTipoDocumento(this.codigoTipoDocumento, this.version, conf.getDoc());
		if (this.tipoDocumento == null)
			throw new Exception("\tNo se encuentra el tipo de documento " + this.codigoTipoDocumento + " version " + this.version + " en el servidor " + this.codigoServidor);
		this.enCarpeta = enCarpeta;
	}

	/**
	 * Takes the reference from the XML "numero-referencia" attribute. When that attribute is
	 * missing or empty, "[ref]" marks that getNombreArchivo must assign a number. The server code
	 * and the file stay null.
	 */
	public Documento(TipoDocumento tipoDoc, documentWrapper XML) {
		tipoDocumento = tipoDoc;
		this.codigoTipoDocumento = tipoDoc.getCodigo();
		this.version = tipoDoc.getVersion();
		String numero = XML.getAttribute("numero-referencia");
		if (numero == null || numero.length() == 0)
			numero = "[ref]";
		numeroReferencia = numero;
		docXML = XML;
	}

	/**
	 * Resolves the type from the XML's own doc type and version; if no type matches, the delegated
	 * constructor receives null and fails.
	 */
	public Documento(Config c, documentWrapper XML) {
		this(c.getTipoDocumento(XML.getDocType(), XML.getVersion()), XML);
	}

	public String getFileSrc() {
		return this.archivoOrigen.getName();
	}

	/**
	 * Parses the source file once and caches the result. It returns null when there is neither
	 * cached XML nor a file.
	 */
	public documentWrapper getDocXML() throws Exception {
		if (this.docXML != null)
			return this.docXML;
		try {
			if (this.archivoOrigen != null) {
				this.docXML = new documentWrapper(this.archivoOrigen);
			}
		} catch (Exception E) {
			throw new Exception("\tEl archivo con el documento XML esta mal formado:\n" + E.getMessage());
		}
		return this.docXML;
	}

	/**
	 * Adds the "Control" container on first use. Each call then appends a timestamped control item
	 * and returns its new "Detalles" container for the caller to fill.
	 */
	public AttrContainer agregaItemControl(String operacion, String estado) throws Exception {
		AttrContainer cntControl = this.getDocXML().getContainer("Control");
		if (cntControl == null) {
			cntControl = this.getDocXML().addContainer("Control", "item-control");
		}
		ContainerItem itemControl = cntControl.addItem();
		itemControl.setAttribute("fecha-hora-local", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
		if (operacion != null)
			itemControl.setAttribute("operacion", operacion);
		if (estado != null)
			itemControl.setAttribute("estado", estado);
		AttrContainer cntDetalles = itemControl.addContainer("Detalles", "detalle");
		return cntDetalles;
	}

	public String getNumeroReferencia() {
		return this.numeroReferencia;
	}

	/**
	 * For example, "A.(47).B" becomes "A/B". A ".(" without a later ")." is copied unchanged from
	 * that point, and a non-numeric code returns a fixed error string.
	 */
	public static String transformaNombreArchivoANumeroRef(String nombreArchivo) {
		StringBuffer ret = new StringBuffer("");
		int i = 0;
		for (int p = nombreArchivo.indexOf(".("); p >= 0; p = nombreArchivo.indexOf(".(", i)) {
			ret.append(nombreArchivo.substring(i, p));
			int p2 = nombreArchivo.indexOf(").", p);
			if (p2 > 0) {
				i = p2 + 2;
				String stCod = nombreArchivo.substring(p + 2, p2);
				try {
					// The number is the character's integer value, the inverse of the cast in
					// transformaNumeroRefANombreArchivo.
					int cod = Integer.valueOf(stCod);
					char c = (char) cod;
					ret.append(c);
				} catch (Exception E) {
					E.printStackTrace();
					return "NOMBRE DE ARCHIVO INVALIDO";
				}
			} else {
				// Without a closing ")." the rest is kept as it is.
				i = p;
				break;
			}
		}
		ret.append(nombreArchivo.substring(i));
		return ret.toString();
	}

	public String getNombreArchivo() {
		String accion = null;

		// If anything in this block throws, the remaining steps are skipped and the stored
		// reference is kept.
		try {
			// Without a source file the stored reference is kept.
			if (this.archivoOrigen != null) {
				String nmArchivo = this.getFileSrc();
				// The reference is taken from the current file name: the text after
				// "<doctype>-<version>-" up to the extra info "-(...)" or the last dot.
				int index = nmArchivo.indexOf(this.getDocXML().getDocType() + "-" + this.getDocXML().getVersion()) + (this.getDocXML().getDocType() + "-" + this.getDocXML().getVersion()).length() + 1;
				// For "srv-fac-2-12-(x).xml" with type fac and version 2, the reference runs from
				// just after "fac-2-" to "-(", giving "12". Without "-(" it ends at the last dot.
				int fin = nmArchivo.indexOf("-(", index);
				String nuevoNumeroReferencia = nmArchivo.substring(index, fin >= 0 ? fin : nmArchivo.lastIndexOf("."));
				if (nuevoNumeroReferencia != null) {
					this.numeroReferencia = nuevoNumeroReferencia;
				}
			}
			// An absent or placeholder reference takes the type's next sequence number, which is
			// also written into the XML.
			if (this.numeroReferencia == null || this.numeroReferencia.length() == 0 || this.numeroReferencia.equals("[ref]")) {
				this.numeroReferencia = "" + this.getTipoDocumento().siguienteNumero();
				this.getDocXML().setAttribute("numero-referencia", numeroReferencia);
			}
			if (this.getDocXML().getAttribute("tipo-accion") != null)
				accion = this.getDocXML().getAttribute("tipo-accion");
			// Action "I" is treated like no action, so first submissions get extra info.
			if (accion != null && accion.equals("I"))
				accion = null;

		} catch (Exception E) {
			E.printStackTrace();
		}

		String infoExtra = null;
		if (accion == null) {
			// Each configured extra attribute contributes "(value)". When it is not an attribute,
			// its container size is used, as in "(3 lineas)", and "({name ?})" is used when
			// neither is found. The parts are joined with "-".
			Vector atributosExtra = this.getTipoDocumento().getAtributosExtra();
			if (atributosExtra != null && atributosExtra.size() > 0) {
				for (int i = 0; i < atributosExtra.size(); i++) {
					String nombre = (String) atributosExtra.elementAt(i);
					String valor = null;
					try {
						valor = this.getDocXML().getAttribute(nombre);
						if (valor == null)
							valor = "" + this.getDocXML().getContainer(nombre).size() + " " + nombre;
					} catch (Exception E) {
						valor = null;
					}
					if (valor == null)
						valor = "{" + nombre + " ?}";
					valor = "(" + valor + ")";
					if (infoExtra == null)
						infoExtra = valor;
					else
						infoExtra = infoExtra + "-" + valor;
				}
			}
		}

		// Produces "server-type-version-encodedRef[-extraInfo].xml", with no action part because
		// accion has been cleared.
		String numRef = transformaNumeroRefANombreArchivo(numeroReferencia);
		accion = null;
		return this.codigoServidor + "-" + this.codigoTipoDocumento + "-" + this.version + (accion == null ? "" : "-" + accion) + "-" + numRef + (infoExtra != null && infoExtra.trim().length() > 0 ? "-" + infoExtra : "") + ".xml";
	}

	/**
	 * Each character found in conv is replaced by ".(" + its code + ")."; for example "A/B"
	 * becomes "A.(47).B". All other characters are copied unchanged.
	 */
	public static String transformaNumeroRefANombreArchivo(String numeroRef) {
		StringBuffer ret = new StringBuffer("");
		for (int i = 0; i < numeroRef.length(); i++) {
			char c = numeroRef.charAt(i);
			boolean convertido = false;
			for (int j = 0; j < conv.length; j++) {
				if (c == conv[j]) {
					convertido = true;
					String conversion = ".(" + ((int) c) + ").";
					ret.append(conversion);
					break;
				}
			}
			if (!convertido)
				ret.append(c);
		}
		return ret.toString();
	}

	/**
	 * Missing or "I" tipo-accion counts as a first submission. An error reading the XML gives
	 * false.
	 */
	public boolean esPrimerEnvio() {
		try {
			String tipoAccion = this.getDocXML().getAttribute("tipo-accion");
			return (tipoAccion == null) || tipoAccion.equals("I");
		} catch (Exception E) {
			E.printStackTrace();
			return false;
		}
	}

	/**
	 * Characters encoded in file names: the dash because it separates name parts, and the others
	 * as well.
	 */
	private static char[] conv = { '-', '/', '*', '+', '?', ':', '\\', '=', ',', ';', '\'', '"', '[', ']', '<', '>', '%', '&' };

	public TipoDocumento getTipoDocumento() {
		return this.tipoDocumento;
	}

	public String getVersionTipoDocumento() {
		return this.version;
	}

	public String getCodigoTipoDocumento() {
		return this.codigoTipoDocumento;
	}

	public File getArchivoOrigen() {
		return this.archivoOrigen;
	}

	public void setArchivoOrigen(File a) {
		this.archivoOrigen = a;
	}

	public void setCarpeta(CarpetaDoc enCarpeta) {
		this.enCarpeta = enCarpeta;
	}

	public String getCodigoServidor() {
		return this.codigoServidor;
	}

	public CarpetaDoc getCarpeta() {
		return this.enCarpeta;
	}

}
