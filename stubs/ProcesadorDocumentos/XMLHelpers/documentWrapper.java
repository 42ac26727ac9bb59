/*
 * STAND-IN: a small working replacement of the XML document library ProcesadorDocumentos.XMLHelpers,
 * which no registry serves. Written from the calls that SMS makes, with only those members.
 *
 * A document is a root element whose XML attributes tipo and version give its type and version.
 * Each child element holding text is a document attribute; a child element holding items is a
 * container (written with an "item" attribute naming its items, so an empty one reads back); an
 * item's XML attributes are its attributes and its child elements are its own containers.
 * The "Control" container is the control part; everything else is the data.
 */
package ProcesadorDocumentos.XMLHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class documentWrapper extends ContainerItem {
	private static final String CONTROL = "Control";
	private String raiz = "Documento";
	private String tipo;
	private String version;
	private boolean versionado = false;

	public documentWrapper(File archivo) throws Exception {
		lee(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(archivo).getDocumentElement());
	}

	public documentWrapper(String xml) throws Exception {
		lee(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	public documentWrapper(String tipo, String version) {
		this.tipo = tipo;
		this.version = version;
	}

	public String getDocType() {
		return tipo;
	}

	public String getVersion() {
		return version;
	}

	/** From now on setXMLOnlyData keeps the data it replaces in the control part. */
	public void activateVersionning() {
		versionado = true;
	}

	/** The document less its control part. */
	public String toXMLOnlyData() {
		return escribe(true);
	}

	/** Replaces the data with that of nuevo, keeping the control part. */
	public void setXMLOnlyData(documentWrapper nuevo) {
		AttrContainer control = getContainer(CONTROL);
		if (versionado) {
			if (control == null)
				control = addContainer(CONTROL, "item-control");
			ContainerItem anterior = control.addItem();
			anterior.setAttribute("operacion", "version-anterior");
			ContainerItem datos = anterior.addContainer("version-anterior", raiz).addItem();
			datos.atributos.putAll(atributos);
			datos.contenedores.putAll(contenedores);
			datos.contenedores.remove(CONTROL);
		}
		atributos = new LinkedHashMap<String, String>(nuevo.atributos);
		contenedores = new LinkedHashMap<String, AttrContainer>();
		if (control != null)
			contenedores.put(CONTROL, control);
		for (AttrContainer c : nuevo.contenedores.values())
			if (!c.getNombre().equals(CONTROL))
				contenedores.put(c.getNombre(), c);
		tipo = nuevo.tipo;
		version = nuevo.version;
	}

	public void saveToFile(File archivo) throws Exception {
		Writer w = new OutputStreamWriter(new FileOutputStream(archivo), "ISO-8859-1");
		try {
			w.write(toString());
		} finally {
			w.close();
		}
	}

	public String toString() {
		return escribe(false);
	}

	private String escribe(boolean soloDatos) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
		sb.append('<').append(raiz).append(" tipo=\"").append(escapa(tipo)).append("\" version=\"").append(escapa(version)).append("\">\n");
		for (Map.Entry<String, String> a : atributos.entrySet())
			sb.append("\t<").append(a.getKey()).append('>').append(escapa(a.getValue())).append("</").append(a.getKey()).append(">\n");
		escribeContenedores(sb, "\t", soloDatos ? CONTROL : null);
		return sb.append("</").append(raiz).append(">\n").toString();
	}

	static String escapa(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void lee(Element e) {
		raiz = e.getTagName();
		tipo = e.getAttribute("tipo");
		version = e.getAttribute("version");
		for (Element h : hijos(e)) {
			if (h.hasAttributes() || !hijos(h).isEmpty())
				leeContenedor(this, h);
			else
				atributos.put(h.getTagName(), h.getTextContent());
		}
	}

	private static void leeContenedor(ContainerItem dueno, Element e) {
		List<Element> hijos = hijos(e);
		String nombreItem = e.getAttribute("item");
		if (nombreItem.equals(""))
			nombreItem = hijos.isEmpty() ? e.getTagName() : hijos.get(0).getTagName();
		AttrContainer c = dueno.addContainer(e.getTagName(), nombreItem);
		for (Element h : hijos) {
			ContainerItem item = c.addItem();
			NamedNodeMap at = h.getAttributes();
			for (int i = 0; i < at.getLength(); i++)
				item.atributos.put(at.item(i).getNodeName(), at.item(i).getNodeValue());
			for (Element g : hijos(h))
				leeContenedor(item, g);
		}
	}

	private static List<Element> hijos(Element e) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				l.add((Element) n);
		return l;
	}
}
