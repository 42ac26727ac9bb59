/*
 * STAND-IN: a small working replacement of the XML document library ProcesadorDocumentos.XMLHelpers,
 * which no registry serves. Written from the calls that SMS makes, with only those members.
 * An item holds text attributes and named containers of items.
 */
package ProcesadorDocumentos.XMLHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class ContainerItem {
	protected LinkedHashMap<String, String> atributos = new LinkedHashMap<String, String>();
	protected LinkedHashMap<String, AttrContainer> contenedores = new LinkedHashMap<String, AttrContainer>();

	public String getAttribute(String nombre) {
		return atributos.get(nombre);
	}

	public boolean existAttribute(String nombre) {
		return atributos.containsKey(nombre);
	}

	/** A null value removes the attribute. */
	public void setAttribute(String nombre, String valor) {
		if (valor == null)
			atributos.remove(nombre);
		else
			atributos.put(nombre, valor);
	}

	/** Null when the attribute is absent. */
	public Long getLongAttribute(String nombre) {
		String valor = getAttribute(nombre);
		return valor == null ? null : Long.valueOf(valor.trim());
	}

	public void setLongAttribute(String nombre, Long valor) {
		setAttribute(nombre, valor == null ? null : valor.toString());
	}

	public Properties getAttributes() {
		Properties prop = new Properties();
		prop.putAll(atributos);
		return prop;
	}

	/** Null when the container is absent. */
	public AttrContainer getContainer(String nombre) {
		return contenedores.get(nombre);
	}

	public boolean existContainer(String nombre) {
		return contenedores.containsKey(nombre);
	}

	/** Adds an empty container, whose items are written as elements named nombreItem. */
	public AttrContainer addContainer(String nombre, String nombreItem) {
		AttrContainer c = new AttrContainer(nombre, nombreItem);
		contenedores.put(nombre, c);
		return c;
	}

	/** Writes the item as an element whose XML attributes are its attributes. */
	void escribe(StringBuilder sb, String elemento, String sangria) {
		sb.append(sangria).append('<').append(elemento);
		for (Map.Entry<String, String> a : atributos.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(documentWrapper.escapa(a.getValue())).append('"');
		if (contenedores.isEmpty()) {
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		escribeContenedores(sb, sangria + "\t", null);
		sb.append(sangria).append("</").append(elemento).append(">\n");
	}

	/** Each container is an element marked with its item name, holding its items. */
	void escribeContenedores(StringBuilder sb, String sangria, String excepto) {
		for (AttrContainer c : contenedores.values()) {
			if (c.getNombre().equals(excepto))
				continue;
			sb.append(sangria).append('<').append(c.getNombre()).append(" item=\"").append(c.getNombreItem()).append("\">\n");
			for (int i = 0; i < c.size(); i++)
				c.getItem(i).escribe(sb, c.getNombreItem(), sangria + "\t");
			sb.append(sangria).append("</").append(c.getNombre()).append(">\n");
		}
	}
}
