/*
 * Runs a polling client that sends XML documents from a local "mensajes" folder to a SOAP server
 * and later asks the server what became of them. main reads conf/privados.xml and fills the static
 * settings. It then constructs Start, and the constructor does all the work on the calling thread:
 * it builds Config and ServidorSOAP, checks the credentials, and loops forever. Each loop runs
 * procesaMensajes up to three times, then procesaPendientes, then sleeps. Documents move through
 * folders under the home directory: from mensajes to pendientes once sent, then to terminados,
 * rechazados, desconocidos or enviados depending on the reply. Files in desconocidos are fed back
 * into mensajes on the next pass.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import sms.util.Util;
import sms.validador.Validador;

public class Start extends Thread {

	public ServidorSOAP serverSoap =  null;
	private Config conf = null;
	/**
	 * Poll interval in minutes, set by main before construction; it is 1 when privados.xml has no
	 * usable "time" attribute.
	 */
	public static int time;
	public static int i = 0;
	/**
	 * Home directory handed to Config, so main must set it before new Start() runs.
	 */
	public static String sms_home = null;
	/**
	 * Set by main only when privados.xml has use-proxy="true"; passed to ServidorSOAP and also
	 * gates the proxy setup below.
	 */
	public static boolean use_proxy = false;
	/**
	 * When true, p and pe also write each message through Util.creaLog.
	 */
	private static boolean log = false;

	public Start() {
		try {
			// Depends on the static sms_home already being set, which main does before calling
			// this constructor.
			conf = new Config(sms_home);

			// Define ServidorSOAP
			serverSoap = new ServidorSOAP(conf.getUrl(),use_proxy);
			// The trust store is set before the first server call, the credential check just
			// below.
			serverSoap.setTrustStore( this.conf.getTrustStore(), this.conf.getTrustStorePassword() );


			// Interpreted by the branches below: 1 means valid credentials, 0 means rejected, and
			// any other value is treated as a server or network failure.
			int valid = this.isUserValido();
			
			if (valid == 1) {
				// Crea Archivo Conf si Hay Conexion
				Util.creaEmisorConf(getDatosEmisor());
								
				// IF VERIFICA QUE SI EXISTE VALOR PARA PROXY EN privados.xml SE SETEA EL PROXY EN ServidorSOAP 
				if (use_proxy && conf.getHostProxy() != null && conf.getPortProxy() != null ){
					serverSoap.setProxyHost(conf.getHostProxy());
					serverSoap.setProxyPort(conf.getPortProxy());
					serverSoap.setProxyUserName(conf.getUsuarioProxy());
					serverSoap.setProxyPassword(conf.getPasswordProxy());
				}

				// Crea Archivo Conf si Hay Conexion
				Util.creaEmisorConf(getDatosEmisor());

				try {
					p("========================================================================");
					p(" Sistema de Mensajeria por SOAP - SMS");
					p(" -----------------------------------------");
					p("  Servidor\t: " + conf.getUrl());
					p("  Usuario\t: " + conf.getUsuario());
					p("  SMS Home\t: "+ conf.getHome());
					p("  Tiempo\t: "+ time + " minuto(s)");
					if (use_proxy){
						p("  Proxy\t\t: "+ conf.getHostProxy() );
						p("  Proxy Port\t: "+ conf.getPortProxy() );
					}
					p("========================================================================\n");

					DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
					int cont = 0;
					// Has no normal exit; only an exception, including an interrupted sleep,
					// leaves it through the catch below, which ends the constructor and with it
					// main.
					while(true) { // Infinite Thread
						p("[>>>] Envio (" + ++cont +  "): " + df.format(new Date()));
						// Up to three send passes. A pass that reports documents waits 15 seconds
						// and tries again; a pass that reports zero stops early. Failed documents
						// land in desconocidos and are moved back to mensajes at the start of the
						// next pass, which is what makes the repeat useful. For example, passes
						// returning 2 then 0 give one wait.
						for ( int i = 0 ; i < 3 ; i++ ) { // For usado para reenvio
							int enviados = procesaMensajes();
							if ( enviados > 0) {
								p("\tEn espera...\n");
								Util.cleanDir("mensajes");
								Thread.sleep(15000);
							} else {
								p("\n");
								break;
							}
						}

						p("[<<<] Consulta (" + cont +  "): " + df.format(new Date()));
						procesaPendientes();
						p("------------------------------------------------------------------------");
						// Converts minutes to milliseconds: time = 5 sleeps 300000 ms.
						Thread.sleep(time * 60000); 
					} // fin while(true) Infinite Thread
				} catch (Exception E) {
					System.err.println("Error: " + E.getMessage());
				}                   
			}
			else
				 if (valid == 0) {
					p("Usuario o Password invalido");
				}
				 else
					 p("Error en respuesta del Servidor. Posiblemente usted no tiene servicio de red en este momento. Intentelo mas tarde");                                           
		}
		catch (Exception E) {
			// Catches failures while building Config or ServidorSOAP, or while checking
			// credentials, so the constructor returns without entering the loop.
			System.err.println("Error: " + E.getMessage());
		}
	} // constructor


// ------------------------ Section VALIDATOR SERVER ----------------
	
	public int isUserValido() {
		// Passes the configured user and password; the constructor reads the int result as 1 =
		// valid, 0 = rejected, otherwise an error.
		return serverSoap.isUserValido(conf.getUsuario(),
				conf.getPassword());
	}
	
// ------------------------ Section ALM -----------------------------


	
	
	
	public String isUserAlmacenista() {
		// Like every wrapper in this section, this puts the configured user and password in front
		// of the caller's arguments and returns the server's result unchanged.
		return serverSoap.isUserAlmacenista(conf.getUsuario(),
				conf.getPassword());
	}
	
	public Vector getDocsTramitados(String fcDesde, String fcHasta,String tpDoc, 
			String version) {
		return serverSoap.getDocsTramitados(conf.getUsuario(),
				conf.getPassword(), fcDesde, fcHasta, tpDoc, version);
	}	
	
	public Vector getDocsTramitadosPorEstado(String fcDesde, String fcHasta,String tpDoc, 
			String version , String tpEstado) {
		return serverSoap.getDocsTramitadosPorEstado(conf.getUsuario(),
				conf.getPassword(), fcDesde, fcHasta, tpDoc, version, tpEstado);
	}	
	
	public Vector getDocsTramitadosAlm(String idAlm, String fcDesde, 
			String fcHasta,String tpDoc, String version) {

		
		return serverSoap.getDocsTramitadosAlm(conf.getUsuario(),
				conf.getPassword(), idAlm, fcDesde, fcHasta, tpDoc, version);
	}
	
	public Vector getDocTramitadoHist(String nroRef, String tpDoc, 
			String version) {
		return serverSoap.getDocTramitadoHist(conf.getUsuario(),
				conf.getPassword(), nroRef, tpDoc, version);
	}	
		
	public  String getDocsAprobados(String idServ) {
		return serverSoap.getDocsAprobados(conf.getUsuario(),
				conf.getPassword(), idServ );
	}
	
	public  String getDocsAprobadosxId(String idServ,String idDoc) {
		return serverSoap.getDocsAprobadosxId(conf.getUsuario(),
				conf.getPassword(), idServ, idDoc);
	}	

	public Vector getDetLogDocsRechazados(String nroRef,String tpDoc ) {
		return serverSoap.getDetLogDocsRechazados(conf.getUsuario(),
				conf.getPassword(), nroRef, tpDoc);
	}
	
	public Vector getDetLogDocsRechazados(String usuario, String nroRef,String tpDoc ) {
		
		// This overload sends the caller's usuario as an extra argument after the configured
		// credentials, rather than replacing them.
		return serverSoap.getDetLogDocsRechazados(conf.getUsuario(),
				conf.getPassword(),usuario, nroRef, tpDoc);
	}

	
	public Vector getDatosSoftware(String codSoft, String estado ) {
		
		return serverSoap.getDatosSoftware(conf.getUsuario(),
				conf.getPassword(),codSoft,estado);
	}
	
	public Vector getDatosEmisor() {
		
		// The constructor passes this result to Util.creaEmisorConf.
		return serverSoap.getDatosEmisor(conf.getUsuario(),
				conf.getPassword());
	}

// ------------------------ Section LIBRERIA ALM -----------------------------
// -----------------------------------------------------------------------------	
	
	private int procesaMensajes() throws Exception {
		// Holds the number of documents left after duplicate removal and validation. It is counted
		// before any send attempt, so documents that fail or are skipped still count. It stays 0
		// when mensajes is empty or an exception occurs before that point.
		int enviados = 0;
		try {
			CarpetaDoc mensajes = new CarpetaDoc("mensajes", conf.getHome()
					+ Util.getSEPARADOR() + "mensajes");
			CarpetaDoc pendientes = new CarpetaDoc("pendientes",
					conf.getHome() + Util.getSEPARADOR() + "xml"
							+ Util.getSEPARADOR() + "pendientes");
			CarpetaDoc desconocidos = new CarpetaDoc("desconocidos",
					conf.getHome() + Util.getSEPARADOR() + "xml"
							+ Util.getSEPARADOR() + "desconocidos");
			CarpetaDoc duplicados = new CarpetaDoc("duplicados",
					conf.getHome() + Util.getSEPARADOR() + "xml"
							+ Util.getSEPARADOR() + "duplicados");

			// Procesamiento de Documentos Desconocidos
			try {
				p("\tVerificando Desconocidos, por favor espere...");
				// Every file in desconocidos goes back to mensajes first, so documents that failed
				// earlier get resent. An exception stops the remaining moves, but processing of
				// mensajes continues.
				Documento[] docs = desconocidos.getDocumentos();
				if (docs != null && docs.length > 0) {
					for ( int i = 0; i < docs.length; i++) {
						mensajes.mueveDocumento(docs[i], true);
						p("\t" + (i+1) + ".- Moviendo documento "
								+ docs[i].getFileSrc()
								+ " desde Desconocidos a Mensajes");
					}
				} else {
					p("\tNo se encontraron archivos en "
							+ desconocidos.getPath());
				}
			} catch (Exception e) {
				pe("Error moviendo documento desde Desconocidos a Mensajes. La copia de archivos a Mensajes se ha detenido");
			}

			// Lee el Directorio MENSAJES
			p("\n\tVerificando Mensajes, por favor espere...");
			Documento[] documentos = mensajes.getDocumentos();



			try {
				for ( int i = 0; i < documentos.length; i++) {
					if (documentos[i] != null) {
						String nmFile = Util.creaNmArchivo(documentos[i]);
						// VERIFICA SI EL DOCUMENTO EXISTE EN LA CARPETA PENDIENTES Y
						// LUEGO LO MUEVE A DUPLICADOS
						if (new File(conf.getHome() + Util.getSEPARADOR()
								+ "xml" + Util.getSEPARADOR() + "pendientes"
								+ Util.getSEPARADOR() + nmFile).exists()
								|| new File(conf.getHome()
										+ Util.getSEPARADOR() + "xml"
										+ Util.getSEPARADOR() + "pendientes"
										+ Util.getSEPARADOR()
										+ documentos[i].getFileSrc())
										.exists()) {
							p("\tEl documento "
									+ documentos[i].getFileSrc()
									+ " ya ha sido enviado y existe una respuesta pendiente");
							duplicados.mueveDocumento(documentos[i], true);
							p("\tMoviendo documento " + documentos[i].getFileSrc()
									+ " desde Mensajes a Duplicados\n");
						}
					}
				}
				// Reread so that files just moved to duplicados drop out of the list.
				documentos = mensajes.getDocumentos();
			} catch (Exception e) {
				pe("Error en verificacion de Duplicados: " + e.getMessage());
			}

			// Validador: COINCIDENCIA TIPO DE DOCUMENTOS
			try {
				// If validation throws, documentos keeps the unvalidated list and sending goes
				// ahead with it.
				Validador val = new Validador(Util.getPATH(), documentos);
				documentos = val.getValidos();
			} catch (Exception E) {
				pe("Error en proceso de validacion: " + E.getMessage());
			}





			//Se procesa masivamente
			if (documentos != null && documentos.length > 0) {
				enviados = documentos.length;
				for ( int j = 0; j < documentos.length; j++) {
					if (documentos[j] != null) {
						// Documents whose data-only XML is empty are skipped without a message,
						// though they are already counted in enviados.
						if (!documentos[j].getDocXML().toXMLOnlyData().equals("")) {

							boolean action = false;
							int nr = j + 1;

							int k = 0;
							// Allows four attempts, k = 1 to 4. A successful send breaks out with
							// k below 5, so k reaches 5 only after all four attempts failed.
							for (k = 1; k < 5; k++) { // For usado para reenvio
								try {
									documentWrapper tmp = documentos[j]
											.getDocXML();
									tmp.setAttribute("id-sender", "SMS_CL-"
											+ Util.getNivel() + "."
											+ Util.getMod() + "."
											+ Util.getCorr());
									
									//Datos del Usuario que subio el archivo/envio al SNA
									String nh = InetAddress.getLocalHost()
											.toString();
									tmp.setAttribute("user-host-origen", nh);


									// The marked XML is written back over its file in mensajes
									// before sending, so the document handed to enviaDocumento
									// carries id-sender and user-host-origen.
									tmp.saveToFile(new File(conf
											.getHome()
											+ Util.getSEPARADOR()
											+ "mensajes"
											+ Util.getSEPARADOR()
											+ documentos[j]
													.getFileSrc()));

									// Si se trata de reenviar
									if (action) {
										p("\n\t>>> Intento de reenvio ("
												+ (k - 1) + ") archivo: "
												+ documentos[j].getFileSrc());
									}
									// Becomes true only once marking and saving succeeded. The
									// catch uses it to tell a send error from a marking error, and
									// the resend message shows k - 1, so the second attempt prints
									// "(1)".
									action = true;

									serverSoap.enviaDocumento(
											documentos[j],
											conf.getUsuario(),
											conf.getPassword());

									p("\t"
											+ nr
											+ ".- Enviando a SNA archivo: "
											+ documentos[j].getFileSrc());




									// The control item is added only after enviaDocumento returned
									// without an exception; the document then moves to pendientes
									// to await a reply.
									documentos[j]
											.agregaItemControl(
													"Enviado al servidor "+
													conf.getNombreServidor(), null);

									pendientes.mueveDocumento(documentos[j],
											true);
									// Al enviarse correctamente se rompe el for
									break;
								} catch (Exception E) {
									if (action) {
										p("\t<<< Error enviando documento: "
												+ documentos[j].getFileSrc()
												+ "\n\t" + E.getMessage());
									} else {
										p("\t<<< Error marcando documento: "
												+ documentos[j].getFileSrc()
												+ "\n\t" + E.getMessage());
									}
								}

							}

							// Si se trato de enviar 4 veces y no se pudo, se
							// mueve a la carpeta DESCONOCIDOS
							if (k == 5) {
								// After four failed attempts the file is parked in desconocidos;
								// the next procesaMensajes call moves it back to mensajes for
								// another round.
								desconocidos.mueveDocumento(documentos[j], true);
								p("\n\t>>> Moviendo documento "
										+ documentos[j].getFileSrc()
										+ " desde Mensajes a Desconocidos");
							}
						}
					}
				}// FOR
			} else {
				p("\tNo se encontraron archivos en " + mensajes.getPath());
			}
		} catch (Exception E) {
			pe("Error en m\u00c3\u00a9todo procesaEntrada: " + E.getMessage());
		}
		return enviados;
	}

	/**
	 * Asks the server about every pending document except GR documents and routes it by the
	 * returned Estado. "No Procesado" leaves the file in place. "Desconocido" sends it to
	 * desconocidos, from where procesaMensajes will resend it. "Aprobado" sends it to terminados
	 * after applying instructions. Any other state is treated as a rejection.
	 */
	private void procesaPendientes() throws Exception {
		p("\tVerificando Pendientes, por favor espere...");
		CarpetaDoc pendientes = new CarpetaDoc("pendientes",
				conf.getHome() + Util.getSEPARADOR() + "xml"
						+ Util.getSEPARADOR() + "pendientes");
		CarpetaDoc terminados = new CarpetaDoc("terminados",
				conf.getHome() + Util.getSEPARADOR() + "xml"
						+ Util.getSEPARADOR() + "terminados");
		CarpetaDoc rechazados = new CarpetaDoc("rechazados",
				conf.getHome() + Util.getSEPARADOR() + "xml"
						+ Util.getSEPARADOR() + "rechazados");
		CarpetaDoc desconocidos = new CarpetaDoc("desconocidos",
				conf.getHome() + Util.getSEPARADOR() + "xml"
						+ Util.getSEPARADOR() + "desconocidos");
		CarpetaDoc enviados = new CarpetaDoc("enviados",
				conf.getHome() + Util.getSEPARADOR() + "xml"
						+ Util.getSEPARADOR() + "enviados");

		Vector tmp = new Vector();
		int nro = 0;
		// GR documents go straight to enviados without a status query; the rest are collected in
		// tmp for querying.
		Documento[] documentos = pendientes.getDocumentos();

		// Mueve los archivos GR pendientes a Enviados
		for ( int i = 0; i< documentos.length; i++) {
			try {
				if (documentos[i].getDocXML().getDocType()
						.equals("GR")) {
					nro++;
					p("\t"
							+ nro
							+ ".- Moviendo documento "
							+ documentos[i].getFileSrc()
							+ " desde Pendientes hacia Enviados");
					enviados.mueveDocumento(documentos[i]);
				} else {
					tmp.add(documentos[i]);
				}
			} catch (Exception e) {
				// A document that throws here is neither moved nor added to tmp, so it stays in
				// pendientes unqueried until the next cycle.
				e.printStackTrace();
			}
		}
		documentos = new Documento[tmp.size()];
		for ( int h = 0; h < tmp.size(); h++)
			documentos[h] = (Documento) tmp.get(h);

		if (documentos != null && documentos.length > 0) {
			for ( int j = 0; j < documentos.length; j++) {
				if (documentos[j] != null) {
					// Numbering continues after the GR moves: with two GR files moved, the first
					// queried document prints as 3.
					nro++;
					try {
						// Consulta sobre el Estado del Documento
						documentWrapper respuesta = serverSoap
								.consultaDocumento(documentos[j],
										conf.getUsuario(),
										conf.getPassword());
						String estado = respuesta
								.getAttribute("Estado");
						if (estado == null) {
							p("\tExiste un error consultando estado del documento "
									+ documentos[j].getFileSrc()
									+ ": No hay un estado en la respuesta: "
									+ respuesta);
						} else if (estado.equals("Error")) {
							String mensaje = respuesta
									.getAttribute("Mensaje");
							p("\tEl servidor "
									+ conf.getUrl()
									+ " reporta un error consultando por el estado del documento "
									+ documentos[j].getFileSrc()
									+ ": " + mensaje);
						} else if (estado.equals("No Procesado")) {
							p("\t"
									+ nro
									+ ".- El documento "
									+ documentos[j].getFileSrc()
									+ " aun no ha sido procesado por el servidor");
						} else if (estado.equals("Desconocido")) {
							p("\t"
									+ nro
									+ ".- Moviendo documento "
									+ documentos[j].getFileSrc()
									+ " desde Pendientes hacia Desconocidos");
							documentos[j]
									.agregaItemControl(
											"Validacion Documento Enviado",
											"Documento Desconocido");
							desconocidos.mueveDocumento(documentos[j],
									true);
						} else { // Estado == Rechazado/Aprobado
							// The returned container receives a copy of every detail from the
							// reply's Detalles container.
							AttrContainer cntDetalles = documentos[j]
									.agregaItemControl(
											"Respuesta recibida desde el servidor "
													+ conf.getUrl(),
											estado);
							AttrContainer cntDetallesRecibidos = respuesta
									.getContainer("Detalles");
							AttrContainer cntInstrucciones = null;
							ContainerItem instruccion = null;
							if (cntDetallesRecibidos != null) {
								for ( int k = 0; k < cntDetallesRecibidos
										.size(); k++) {
									ContainerItem detalleRecibido = cntDetallesRecibidos
											.getItem(k);
									String tipoDetalle = detalleRecibido
											.getAttribute("tipo");
									String valorDetalle = detalleRecibido
											.getAttribute("valor");
									ContainerItem nuevoDetalle = cntDetalles
											.addItem();
									nuevoDetalle.setAttribute("tipo",
											tipoDetalle);
									nuevoDetalle.setAttribute("valor",
											valorDetalle);

									// Todo detalle se copia al Detalle; las
									// instrucciones se ponen ademas en su
									// propio contenedor.
									if (tipoDetalle
											.equals("Instruccion")) {
										// Only "key:value" values with the colon past the first
										// character become attributes, split at the first colon.
										// "a:b:c" sets attribute a to "b:c", and ":x" or a value
										// without a colon is ignored.
										int idx = valorDetalle
												.indexOf(":");
										if (idx > 0) {
											if (instruccion == null) {
												// Built lazily on the first usable instruction. All
												// later instructions set attributes on the same
												// single item, so a repeated key overwrites the
												// earlier one.
												documentWrapper docInstrucciones = new documentWrapper(
														"instruccion",
														"1.0");
												cntInstrucciones = docInstrucciones
														.addContainer(
																"instrucciones",
																"instruccion");
												instruccion = cntInstrucciones
														.addItem();
											}
											instruccion
													.setAttribute(
															valorDetalle
																	.substring(
																			0,
																			idx),
															valorDetalle
																	.substring(idx + 1));
										}
									} else {
										nuevoDetalle
												.setAttribute(
														"tipo",
														tipoDetalle);
										nuevoDetalle
												.setAttribute(
														"valor",
														valorDetalle);
									}
								}
							} else {
								pe("\tNo hay detalles en la respuesta:\n"
										+ respuesta);
							}

							// Se traslada si fue aceptado
							if (estado.equals("Aprobado")) {
								// Obtiene el numero correlativo parcial
								String corr = respuesta
										.getAttribute("correlativo-parcial");
								// The partial correlative is copied onto the document only when
								// the reply has a non-empty value.
								if (corr != null && !corr.equals(""))
									documentos[j].getDocXML().setAttribute(
											"correlativo-parcial", corr);
								// Obtiene el numero de identificacion del
								// servidor
								Long idServidor = respuesta
										.getLongAttribute("id-documento-servidor");
								if (idServidor != null) {
									// Versioning is switched on before the server id is written.
									// The same id is then put on the instruction item as
									// id-documento for procesaInstrucciones.
									documentos[j].getDocXML()
											.activateVersionning();
									documentos[j]
											.getDocXML()
											.setLongAttribute(
													"id-documento-servidor",
													idServidor);

									// Setea el ID del documento recibido en la
									// instrucciones enviadas
									if (instruccion != null)
										instruccion.setLongAttribute(
												"id-documento",
												idServidor);
								}

								p("\t"
										+ nro
										+ ".- Moviendo documento "
										+ documentos[j].getFileSrc()
										+ " desde" +
										" Pendientes a Terminados");
								// Runs before the move to terminados, because procesaInstrucciones
								// saves the document to its origin file.
								procesaInstrucciones(
										conf,
										documentos[j],
										cntInstrucciones,
										"Confirmaci\u00c3\u00b3n de recepci\u00c3\u00b3n del documento "
												+ documentos[j],
										documentos[j].getCarpeta());
								terminados.mueveDocumento(documentos[j]);

								// Graba la respuesta
								grabaRespuesta(conf, respuesta,
										documentos[j]);
							} else {
								p("\t"
										+ nro
										+ ".- Moviendo documento "
										+ documentos[j].getFileSrc()
										+ " desde" +
										" Pendientes a Rechazados");
								rechazados.mueveDocumento(documentos[j]);

								// Graba la respuesta
								grabaRespuesta(conf, respuesta,
										documentos[j]);
							}
						}
					} catch (Exception E) {
						// An error on one document is reported and the loop continues with the
						// next one.
						pe("\tError en m\u00c3\u00a9todo procesaPendientes :"
								+ E.getMessage());
					}
				}
			}
		} else {
			p("\tNo se encontraron archivos en " + pendientes.getPath());
		}
	}

	/**
	 * Applies each instruction item whose tipo is jscript, cambia-atributo, bajar-documento or
	 * bajar-nuevo-documento, and saves the document after each one it applies. Other tipos are
	 * skipped. The return value is always false.
	 */
	private boolean procesaInstrucciones(Config conf,
			Documento documento, AttrContainer cntInstrucciones,
			String descNotificacion, CarpetaDoc enCarpeta) throws Exception {

		if (cntInstrucciones != null && cntInstrucciones.size() > 0) {
			for ( int i = 0; i < cntInstrucciones.size(); i++) {
				ContainerItem instruccion = cntInstrucciones
						.getItem(i);
				// Obtiene el nroReferencia del documento al cual aplica la
				// instruccion
				Long idDocumento = instruccion
						.getLongAttribute("id-documento");
				if (idDocumento == null)
					idDocumento = instruccion
							.getLongAttribute("id-documento-servidor");

				String tipoInstruccion = instruccion
						.getAttribute("tipo");

				// Esta instruccion es valida para la lista de tipos
				// pre-definidos definidos en este metodo.
				boolean puedeAplicar = true;
				if (!tipoInstruccion.equals("jscript")
						&& !tipoInstruccion.equals("cambia-atributo")
						&& !tipoInstruccion.equals("bajar-documento")
						&& !tipoInstruccion
								.equals("bajar-nuevo-documento")) {
					puedeAplicar = false;
				}
				if (puedeAplicar) {
					// Se auto-activa el versionamiento del documento si es
					// necesario
					if (documento != null)
						documento.getDocXML().activateVersionning();

					String NombreArchivo = documento.getNombreArchivo();
					// Both markers are read from the file name before the instruction runs. A name
					// like "FAC-12-M-1.xml" yields tipo-accion M. If both markers appear past
					// index 0, A wins because it is set last.
					int sepM = NombreArchivo.lastIndexOf("-M-",
							NombreArchivo.length());
					int sepA = NombreArchivo.lastIndexOf("-A-",
							NombreArchivo.length());

					NombreArchivo = documento.getNombreArchivo();

					// Of the accepted types, only bajar-documento has any effect in
					// procesaInstruccion.
					procesaInstruccion(
							conf, instruccion, documento,
							tipoInstruccion, descNotificacion);

					NombreArchivo = documento.getNombreArchivo();

					if (sepM > 0) {
						// si la instruccion es de modificacion, se debe poner
						// el tipo de accion en M para que se almacene bien el
						// documento.
						documento.getDocXML().setAttribute("tipo-accion", "M");
					}

					if (sepA > 0) {
						// si la instruccion es de anulacion, se debe poner el
						// tipo de accion en A para que se almacene bien el
						// documento.
						documento.getDocXML().setAttribute("tipo-accion", "A");
					}

					if (documento != null) {
						// Written back to the file the document was loaded from, so each applied
						// instruction is persisted immediately.
						documento.getDocXML().saveToFile(
								documento.getArchivoOrigen());
						new CarpetaDoc("terminados",
								conf.getHome() + Util.getSEPARADOR() + "xml"
										+ Util.getSEPARADOR() + "terminados");
					}

				}
			}
		}
		return false;
	}

	private void procesaInstruccion(Config conf,
			ContainerItem instruccion, Documento documento,
			String tipoInstruccion, String descNotificacion)
			throws Exception {

		// Saves id-documento-servidor before the server data replaces the document content. The id
		// is restored only if the new content lacks one, for example when the downloaded XML has
		// no id but the local copy had 42. Any exception returns silently and leaves the document
		// as the failed step left it.
		if (tipoInstruccion.equals("bajar-documento")) {
			// Descarga el documento desde el servidor y lo mezcla con el
			// documento actual, conservando su id-documento-servidor
			try {
				Long idDocumentoServidor = documento.getDocXML()
						.getLongAttribute("id-documento-servidor");
				// Se Baja el nuevo Documento
				documentWrapper nuevoDoc = serverSoap.getXMLDocumento(
						conf.getUsuario(), conf.getPassword(), documento);
				
				// Mezclamos el nuevo con los atributos propios especiales del
				// documento control
				documento.getDocXML().setXMLOnlyData(nuevoDoc);
				if (documento.getDocXML().getLongAttribute(
						"id-documento-servidor") == null
						&& idDocumentoServidor != null)
					documento.getDocXML().setLongAttribute(
							"id-documento-servidor", idDocumentoServidor);
			} catch (Exception e) {
				return;
			}
		}
	}
	
	private void grabaRespuesta(Config conf, documentWrapper respuesta,
			Documento documento) {
		File dir = new File(conf.getHome() + Util.getSEPARADOR() + "xml"
				+ Util.getSEPARADOR() + "respuestas");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {
			int i = 0;
			File f = null;
			do {
				i++;
				f = new File(conf.getHome() + Util.getSEPARADOR() + "xml"
						+ Util.getSEPARADOR() + "respuestas"
						+ Util.getSEPARADOR() + "respuesta-" + i + "-"
						+ documento.getNombreArchivo());

			} while (f.exists());
			respuesta.saveToFile(f);
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * Prints to standard output and, when log is on, also passes the message to Util.creaLog; pe
	 * does the same on standard error.
	 */
	public static void p(String s) {
		System.out.println(s);
		if(log){
			Util.creaLog(s);
		} // if (log)
	}
	
	public static void pe(String s) {
		System.err.println(s);
		if(log){
			Util.creaLog(s);
		} // if (log)
	}

	public static void main(String[] args) {
		// "--smoke-test" only checks that the XML helper and Apache SOAP classes load, printing OK
		// or exiting with status 1.
		if (args != null && args.length == 1 && "--smoke-test".equals(args[0])) {
			try {
				Class.forName("ProcesadorDocumentos.XMLHelpers.documentWrapper");
				Class.forName("org.apache.soap.rpc.Call");
				System.out.println("SMS packaging smoke test: OK");
				return;
			} catch (ClassNotFoundException e) {
				System.err.println("SMS packaging smoke test: missing dependency " + e.getMessage());
				System.exit(1);
			}
		}
		
		// privados.xml is looked up under Util.getPATH(), not under sms_home, which is read from
		// this file.
		if (new File(Util.getPATH()+ Util.getSEPARADOR()+"conf"+
				Util.getSEPARADOR()+"privados.xml").exists()) {

			try {
				File file = new File(Util.getPATH()
						+ Util.getSEPARADOR()+"conf"+
						Util.getSEPARADOR()+"privados.xml");
				documentWrapper docW = new documentWrapper(file);
				
				int si = 0;
				// The proxy is enabled only when the attribute is exactly "true".
				if (docW.existAttribute("use-proxy") && docW.getAttribute("use-proxy").equals("true")){
					use_proxy = true;
				}
				
				// sms-home is required, and an empty value or the literal placeholder "SMS_HOME"
				// is rejected. That sets si to 1, so Start is never constructed.
				if (docW.existAttribute("sms-home")
						&& !docW.getAttribute("sms-home")
								.equals("SMS_HOME") && !docW.getAttribute("sms-home").equals("") ) {
					sms_home = docW.getAttribute("sms-home");
				} else {
					Start.p("Debe ingresar sms-home");
					si = 1;
				}
				if (docW.existAttribute("time")) {
					try { 
						// A value that does not parse as an int falls back to 1 minute instead of
						// aborting startup.
						time = Integer.parseInt(docW.getAttribute("time"));
					} catch (Exception e) { // se le dara por defecto
						time = 1;
					}
				} else {
					time = 1;
				}      
				
				if (docW.existAttribute("log") && docW.getAttribute("log").equals("true") ){
                                            log = true;
                                    }
				
				if(si == 0){
					// Does not return while the polling loop runs, because the constructor itself
					// loops forever.
					new Start();
				}
			} catch (Exception e) {
				// The constructor catches its own exceptions, so this mostly reports failures
				// reading privados.xml or its attributes.
				Start
						.p("Se ha detectado un error al iniciar SMS. Intentelo mas tarde");
			}
		} else {
			Start
					.p("Estimado usuario, debe editar el archivo SMS_HOME/conf/privados.xml para iniciar SMS");
		}

	}

}
