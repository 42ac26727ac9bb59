/*
 * STAND-IN: a small working replacement of the remote document server that SMS reaches over
 * SOAP-RPC, which can't be had here. Written from the calls of sms.soap.ServidorSOAP: the remote
 * methods it names, the parameter names it sends and the keys it reads from each reply.
 * Accounts, software versions and IATA locations are read from a data folder (stubs/datos); the
 * documents it receives are kept in memory while it runs.
 *
 *     java -cp target/sms.jar servidor.ServidorDocumentos <port> <data folder> [delay seconds]
 *
 * Received documents are processed in order of arrival once older than the delay: a first
 * submission that repeats a reference the account already has approved, or a modification or
 * annulment whose reference has no approved original, is rejected; any other is approved.
 */
package servidor;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sms.util.Util;

public class ServidorDocumentos implements HttpHandler {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	// Dates as sms.util.Util.getDate writes them
	private static final String FECHA = "dd-MM-yyyy HH:mm";
	private static final List<String> LISTADOS = Arrays.asList("getDocsTramitadosxFecha", "getDocsTramitadosxEstado",
			"getDocsTramitadosAlm", "getDocsTramitadosFISCxFecha", "getDocsTramitadosxMF", "getDocsTramitadosALMxMF",
			"getDocsTramitadosFISCxMF", "getDocTramitadoHist", "getDocTramitadoxNro");

	private AttrContainer cuentas;
	private AttrContainer versiones;
	private AttrContainer locaciones;
	private long espera;
	private long ultimoId = 0;
	private Vector<Recibido> recibidos = new Vector<Recibido>();

	/** A received document and what the server made of it. estado stays "" until it is processed. */
	private static class Recibido {
		String login = "", tipo = "", version = "", accion = "", referencia = "", fecha = "";
		String estado = "", motivo = "", id = "", fcAceptacion = "";
		long hora;
		int correlativo;
		documentWrapper xml;
	}

	public ServidorDocumentos(String carpeta, int segundos) throws Exception {
		cuentas = new documentWrapper(new File(carpeta, "cuentas.xml")).getContainer("cuentas");
		versiones = new documentWrapper(new File(carpeta, "versiones.xml")).getContainer("versiones");
		locaciones = new documentWrapper(new File(carpeta, "locaciones-iata.xml")).getContainer("locaciones");
		espera = segundos * 1000L;
	}

	/** Starts answering at Util.getServiceName() on the port; stop it through the server returned. */
	public HttpServer inicia(int puerto) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(puerto), 0);
		http.createContext(Util.getServiceName(), this);
		http.start();
		return http;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: java -cp sms.jar servidor.ServidorDocumentos <puerto> <carpeta de datos> [segundos de espera]");
			System.exit(1);
		}
		int puerto = Integer.parseInt(args[0]);
		new ServidorDocumentos(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0).inicia(puerto);
		System.out.println("Servidor de documentos en http://localhost:" + puerto + Util.getServiceName());
	}

	/** One SOAP-RPC call: the body's first element is the method, its children the parameters. */
	public synchronized void handle(HttpExchange intercambio) throws IOException {
		String cuerpo;
		int codigo = 200;
		try {
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			Element sobre = fabrica.newDocumentBuilder().parse(intercambio.getRequestBody()).getDocumentElement();
			Element llamada = hijos(sobre.getElementsByTagNameNS(ENV, "Body").item(0)).get(0);
			Map<String, String> p = new HashMap<String, String>();
			for (Element e : hijos(llamada))
				p.put(e.getLocalName(), nulo(e) ? null : e.getTextContent());
			String metodo = llamada.getLocalName();
			Object valor = atiende(metodo, p);
			String retorno = valor instanceof byte[] ? "<return xsi:type=\"SOAP-ENC:base64\">" + Base64.getEncoder().encodeToString((byte[]) valor)
					: "<return xsi:type=\"xsd:string\">" + escapa((String) valor);
			cuerpo = "<ns1:" + metodo + "Response xmlns:ns1=\"" + Util.getUri() + "\" SOAP-ENV:encodingStyle=\"" + ENC + "\">\n"
					+ retorno + "</return>\n</ns1:" + metodo + "Response>";
		} catch (Exception e) {
			codigo = 500;
			cuerpo = "<SOAP-ENV:Fault>\n<faultcode>SOAP-ENV:Server</faultcode>\n<faultstring>"
					+ escapa(e.getMessage() != null ? e.getMessage() : e.toString()) + "</faultstring>\n</SOAP-ENV:Fault>";
		}
		byte[] salida = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\" xmlns:SOAP-ENC=\"" + ENC
				+ "\" xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n<SOAP-ENV:Body>\n" + cuerpo
				+ "\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n").getBytes("UTF-8");
		intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		intercambio.sendResponseHeaders(codigo, salida.length);
		intercambio.getResponseBody().write(salida);
		intercambio.close();
	}

	/** A String reply, or a byte[] reply already compressed. Any exception becomes a SOAP fault. */
	private Object atiende(String metodo, Map<String, String> p) throws Exception {
		procesa();
		ContainerItem cuenta = cuenta(p.get("user"), p.get("pwd"));
		if (metodo.equals("validaUser")) {
			ContainerItem registrada = registrada(p.get("user"), p.get("pwd"));
			return registrada == null ? "false" : cuenta == null ? "op_no_vigente" : "true";
		}
		if (metodo.equals("validaAlmacenista"))
			return cuenta != null && cuenta.getAttribute("almacen") != null ? cuenta.getAttribute("almacen") : "false";
		if (metodo.equals("validaFiscalizador"))
			return String.valueOf(cuenta != null && "si".equals(cuenta.getAttribute("fiscalizador")));
		if (metodo.equals("enviaDocumento"))
			return recibe(valida(cuenta(p.get("login"), p.get("clave"))), p.get("numeroReferencia"), p.get("xml"));
		if (metodo.equals("getDocQueueStatus"))
			return estado(cuenta(p.get("User"), p.get("Pwd")), p.get("DocType"), p.get("Reference"));
		if (metodo.equals("getXMLDocumento")) {
			ContainerItem propia = cuenta(p.get("login"), p.get("clave"));
			Recibido r = aprobado(p.get("Id"));
			if (propia != null && r != null)
				return r.xml.toString();
			documentWrapper error = new documentWrapper("error", "1.0");
			error.setAttribute("Mensaje", propia == null ? "Usuario o clave invalidos" : "No hay un documento aprobado con id " + p.get("Id"));
			return error.toString();
		}
		if (LISTADOS.contains(metodo))
			return listado(metodo, p, valida(cuenta));
		if (metodo.equals("getXMLDocAprobado") || metodo.equals("getXMLDocAprobadoxId")) {
			valida(cuenta);
			Recibido r = aprobado(p.get("idServ"));
			if (r == null || !calza(p.get("idDoc"), r.referencia))
				throw new Exception("No hay un documento aprobado con id " + p.get("idServ"));
			return comprime(r.xml.toString());
		}
		if (metodo.equals("getLogDocRechazado") || metodo.equals("getLogDocRechazadoxUsuario")) {
			valida(cuenta);
			String login = p.containsKey("usuario") ? p.get("usuario") : cuenta.getAttribute("login");
			Vector<String> motivos = new Vector<String>();
			for (Recibido r : recibidos)
				if (r.estado.equals("Rechazado") && r.login.equals(login) && calza(p.get("nroRef"), r.referencia) && calza(p.get("tpDoc"), r.tipo))
					motivos.add(r.motivo);
			return String.join("###", motivos);
		}
		if (metodo.equals("getVersionSMDT")) {
			valida(cuenta);
			Vector<ContainerItem> items = new Vector<ContainerItem>();
			for (int i = 0; i < versiones.size(); i++)
				if (calza(p.get("codSoft"), versiones.getItem(i).getAttribute("codigo")) && calza(p.get("estado"), versiones.getItem(i).getAttribute("estado")))
					items.add(versiones.getItem(i));
			return registros(items, "nivel", "modificaciones", "correcciones", "estado");
		}
		if (metodo.equals("getGlosasIATA")) {
			valida(cuenta);
			// codigosIATA is one string; any character other than a letter or digit separates codes
			String codigos = p.get("codigosIATA") == null ? "" : p.get("codigosIATA").trim().toUpperCase();
			Vector<ContainerItem> items = new Vector<ContainerItem>();
			for (int i = 0; i < locaciones.size(); i++)
				if (codigos.equals("") || Arrays.asList(codigos.split("[^A-Z0-9]+")).contains(locaciones.getItem(i).getAttribute("valor")))
					items.add(locaciones.getItem(i));
			return registros(items, "valor", "descripcion", "nombreciudad", "nombrepais", "codigopais");
		}
		if (metodo.equals("getInfoEmisor"))
			return registros(Arrays.asList(valida(cuenta)), "nombre", "nacionalidad", "tpId", "valorId", "direccion", "cdPais");
		throw new Exception("Metodo desconocido: " + metodo);
	}

	private String recibe(ContainerItem cuenta, String numeroReferencia, String xml) throws Exception {
		Recibido r = new Recibido();
		r.xml = new documentWrapper(xml);
		r.login = cuenta.getAttribute("login");
		r.tipo = r.xml.getDocType();
		r.version = r.xml.getVersion();
		String accion = r.xml.getAttribute("tipo-accion");
		r.accion = accion == null || accion.trim().equals("") ? "I" : accion.trim();
		// A GR has no numero-guia once GRv10 has rewritten it: then the document's own reference
		String referencia = numeroReferencia != null ? numeroReferencia : r.xml.getAttribute("numero-referencia");
		r.referencia = referencia == null ? "" : referencia.trim();
		r.hora = System.currentTimeMillis();
		r.fecha = new SimpleDateFormat(FECHA).format(new Date(r.hora));
		recibidos.add(r);
		return "true";
	}

	/** Processes, in order of arrival, each document not processed yet and older than the delay. */
	private void procesa() {
		long ahora = System.currentTimeMillis();
		for (Recibido r : recibidos) {
			if (!r.estado.equals("") || ahora - r.hora < espera)
				continue;
			if (r.accion.equals("I") && !r.referencia.equals("") && tieneAprobado(r, false))
				r.motivo = "La referencia " + r.referencia + " ya tiene un documento " + r.tipo + " aprobado";
			else if (Arrays.asList("M", "A", "N").contains(r.accion) && !tieneAprobado(r, true))
				r.motivo = "No hay un documento " + r.tipo + " original aprobado con la referencia " + r.referencia;
			if (!r.motivo.equals("")) {
				r.estado = "Rechazado";
				continue;
			}
			r.estado = "Aprobado";
			r.id = String.valueOf(++ultimoId);
			for (Recibido o : recibidos)
				if (o.estado.equals("Aprobado") && o.tipo.equals(r.tipo))
					r.correlativo++;
			r.fcAceptacion = new SimpleDateFormat(FECHA).format(new Date(ahora));
			r.xml.setAttribute("id-documento-servidor", r.id);
			r.xml.setAttribute("fecha-aceptacion", r.fcAceptacion);
		}
	}

	/** Whether the account of r has another document of its type and reference approved; only first submissions if original. */
	private boolean tieneAprobado(Recibido r, boolean original) {
		for (Recibido o : recibidos)
			if (o != r && o.estado.equals("Aprobado") && o.login.equals(r.login) && o.tipo.equals(r.tipo)
					&& o.referencia.equals(r.referencia) && (!original || o.accion.equals("I")))
				return true;
		return false;
	}

	private String estado(ContainerItem cuenta, String tipo, String referencia) {
		documentWrapper d = new documentWrapper("respuesta", "1.0");
		Recibido r = cuenta == null ? null : ultimo(cuenta.getAttribute("login"), tipo, referencia);
		if (cuenta == null) {
			d.setAttribute("Estado", "Error");
			d.setAttribute("Mensaje", "Usuario o clave invalidos");
		} else if (r == null)
			d.setAttribute("Estado", "Desconocido");
		else if (r.estado.equals(""))
			d.setAttribute("Estado", "No Procesado");
		else {
			d.setAttribute("Estado", r.estado);
			ContainerItem detalle = d.addContainer("Detalles", "detalle").addItem();
			if (r.estado.equals("Aprobado")) {
				d.setAttribute("id-documento-servidor", r.id);
				d.setAttribute("correlativo-parcial", String.valueOf(r.correlativo));
				detalle.setAttribute("tipo", "Instruccion");
				detalle.setAttribute("valor", "tipo:bajar-documento");
			} else {
				detalle.setAttribute("tipo", "Error");
				detalle.setAttribute("valor", r.motivo);
			}
		}
		return d.toString();
	}

	/**
	 * The processed documents in the caller's reach (its own; an almacen's accounts for idAlm; every
	 * account's for FISC) that match the parameters the method sends. The xMF methods take the
	 * documents of the origin type whose nro-manifiesto is the destination's reference.
	 */
	private byte[] listado(String metodo, Map<String, String> p, ContainerItem cuenta) throws Exception {
		String almacen = p.get("idAlm");
		boolean todas = metodo.contains("FISC");
		if (todas && !"si".equals(cuenta.getAttribute("fiscalizador")) || almacen != null && !almacen.equals(cuenta.getAttribute("almacen")))
			throw new Exception("La cuenta " + cuenta.getAttribute("login") + " no puede consultar " + metodo);
		String tipo = p.containsKey("tpDocOrigen") ? p.get("tpDocOrigen") : p.get("tpDoc");
		String version = p.containsKey("versionDocOrigen") ? p.get("versionDocOrigen") : p.get("version");
		String manifiesto = p.get("nrDocDestino");
		Recibido destino = manifiesto == null ? null : ultimo(null, p.get("tpDocDestino"), manifiesto);
		documentWrapper d = new documentWrapper("respuesta", "1.0");
		AttrContainer registros = d.addContainer("Registros", "registro");
		for (Recibido r : recibidos) {
			boolean alcance = todas || (almacen != null ? almacen.equals(porLogin(r.login).getAttribute("almacen"))
					: r.login.equals(cuenta.getAttribute("login")));
			if (alcance && !r.estado.equals("") && calza(tipo, r.tipo) && calza(version, r.version) && calza(p.get("nroRef"), r.referencia)
					&& calza(p.get("tpEstado"), r.estado) && calza(p.get("tpAccion"), r.accion)
					&& calza(manifiesto, r.xml.getAttribute("nro-manifiesto")) && enFechas(r.hora, p.get("fcDesde"), p.get("fcHasta")))
				registro(registros.addItem(), r, destino != null ? destino : new Recibido());
		}
		return comprime(d.toString());
	}

	/** Every key that ServidorSOAP's listings read, empty where not known; mf is the destination. */
	private void registro(ContainerItem i, Recibido r, Recibido mf) {
		i.setAttribute("nroRef", r.referencia);
		i.setAttribute("nroRefOrig", r.accion.equals("I") ? "" : r.referencia);
		i.setAttribute("estado", r.estado);
		i.setAttribute("codEstado", "");
		i.setAttribute("idServ", r.id);
		i.setAttribute("fecha", r.fecha);
		i.setAttribute("fcAceptacion", r.fcAceptacion);
		i.setAttribute("fcEfectiva", r.fcAceptacion);
		i.setAttribute("version", r.version);
		i.setAttribute("tipoAccion", r.accion);
		i.setAttribute("usuario", r.login);
		i.setAttribute("nmNave", "");
		i.setAttribute("situacion", "");
		i.setAttribute("idImagen", "");
		i.setAttribute("mfto", mf.referencia);
		i.setAttribute("fcAceptacionMF", mf.fcAceptacion);
		i.setAttribute("tpOperacion", mf.accion);
		i.setAttribute("idServMF", mf.id);
		i.setAttribute("estadoMF", mf.estado);
	}

	/** A Registros item per data item, with the keys given. */
	private byte[] registros(List<ContainerItem> items, String... claves) throws IOException {
		documentWrapper d = new documentWrapper("respuesta", "1.0");
		AttrContainer registros = d.addContainer("Registros", "registro");
		for (ContainerItem item : items) {
			ContainerItem registro = registros.addItem();
			for (String clave : claves)
				registro.setAttribute(clave, item.getAttribute(clave) == null ? "" : item.getAttribute(clave));
		}
		return comprime(d.toString());
	}

	/** The last document of that type and reference that the account sent, or any account if login is null. */
	private Recibido ultimo(String login, String tipo, String referencia) {
		Recibido ultimo = null;
		for (Recibido r : recibidos)
			if ((login == null || r.login.equals(login)) && r.tipo.equals(tipo) && r.referencia.equals(referencia))
				ultimo = r;
		return ultimo;
	}

	private Recibido aprobado(String id) {
		for (Recibido r : recibidos)
			if (r.estado.equals("Aprobado") && r.id.equals(id))
				return r;
		return null;
	}

	private ContainerItem porLogin(String login) {
		for (int i = 0; i < cuentas.size(); i++)
			if (cuentas.getItem(i).getAttribute("login").equals(login))
				return cuentas.getItem(i);
		return null;
	}

	/** The account with that login and clave, current or not. */
	private ContainerItem registrada(String login, String clave) {
		ContainerItem c = porLogin(login);
		return c != null && c.getAttribute("clave").equals(clave) ? c : null;
	}

	/** The current account with that login and clave. */
	private ContainerItem cuenta(String login, String clave) {
		ContainerItem c = registrada(login, clave);
		return c != null && "si".equals(c.getAttribute("vigente")) ? c : null;
	}

	private static ContainerItem valida(ContainerItem cuenta) throws Exception {
		if (cuenta == null)
			throw new Exception("Usuario o clave invalidos");
		return cuenta;
	}

	/** A null or empty filter matches anything. */
	private static boolean calza(String filtro, String valor) {
		return vacio(filtro) || filtro.trim().equals(valor);
	}

	private static boolean vacio(String s) {
		return s == null || s.trim().equals("");
	}

	/** Dates as Util.getDate writes them, with or without the time; a date alone ends at 23:59. */
	private static boolean enFechas(long hora, String desde, String hasta) throws Exception {
		return (vacio(desde) || hora >= fecha(desde, " 00:00")) && (vacio(hasta) || hora < fecha(hasta, " 23:59") + 60000);
	}

	private static long fecha(String texto, String hora) throws Exception {
		texto = texto.trim().replaceAll("\\s+", " ");
		return new SimpleDateFormat(FECHA).parse(texto.length() > 10 ? texto : texto + hora).getTime();
	}

	/** zlib (the Deflater default), as ServidorSOAP.descomprimeDato inflates it, in the charset it decodes with. */
	private static byte[] comprime(String xml) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DeflaterOutputStream zlib = new DeflaterOutputStream(bytes);
		zlib.write(xml.getBytes());
		zlib.close();
		return bytes.toByteArray();
	}

	/** Apache SOAP sends a null parameter as xsi:nil="true" (xsi:null with the 1999 schema). */
	private static boolean nulo(Element e) {
		return "true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS("http://www.w3.org/1999/XMLSchema-instance", "null"));
	}

	private static String escapa(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static List<Element> hijos(Node n) {
		List<Element> l = new Vector<Element>();
		for (Node h = n.getFirstChild(); h != null; h = h.getNextSibling())
			if (h.getNodeType() == Node.ELEMENT_NODE)
				l.add((Element) h);
		return l;
	}
}
