/*
 * Holds eleven String values that callers set one by one and read back unchanged. The class has no
 * logic besides its getters and setters, no constructor but the default, and no equals or toString
 * of its own, so each instance is a plain mutable record.
 */
package sms.util;

/**
 * Registro de un proceso que Util.creaLog(LogDTO) escribe en log/dataLog-<fecha>.txt
 */
public class LogDTO {

	/**
	 * Every field starts null and nothing is checked or converted: any string, including null or
	 * empty, is stored and returned exactly as given, so any number must already be formatted as
	 * text by the caller.
	 */
	private String nroReferencia;
	private String fhInicio;
	private String fhTermino;
	private String tpoProceso;
	private String totMemoria;
	private String memInicio;
	private String memTermino;
	private String memUsada;
	private String tpDocumento;
	private String tpRutina;
	private String tpAccion;

	public String getNroReferencia() {
		return nroReferencia;
	}

	public void setNroReferencia(String nroReferencia) {
		this.nroReferencia = nroReferencia;
	}

	public String getFhInicio() {
		return fhInicio;
	}

	public void setFhInicio(String fhInicio) {
		this.fhInicio = fhInicio;
	}

	public String getFhTermino() {
		return fhTermino;
	}

	public void setFhTermino(String fhTermino) {
		this.fhTermino = fhTermino;
	}

	public String getTpoProceso() {
		return tpoProceso;
	}

	public void setTpoProceso(String tpoProceso) {
		this.tpoProceso = tpoProceso;
	}

	public String getTotMemoria() {
		return totMemoria;
	}

	public void setTotMemoria(String totMemoria) {
		this.totMemoria = totMemoria;
	}

	public String getMemInicio() {
		return memInicio;
	}

	public void setMemInicio(String memInicio) {
		this.memInicio = memInicio;
	}

	public String getMemTermino() {
		return memTermino;
	}

	public void setMemTermino(String memTermino) {
		this.memTermino = memTermino;
	}

	public String getMemUsada() {
		return memUsada;
	}

	public void setMemUsada(String memUsada) {
		this.memUsada = memUsada;
	}

	public String getTpDocumento() {
		return tpDocumento;
	}

	public void setTpDocumento(String tpDocumento) {
		this.tpDocumento = tpDocumento;
	}

	public String getTpRutina() {
		return tpRutina;
	}

	public void setTpRutina(String tpRutina) {
		this.tpRutina = tpRutina;
	}

	public String getTpAccion() {
		return tpAccion;
	}

	public void setTpAccion(String tpAccion) {
		this.tpAccion = tpAccion;
	}
}
