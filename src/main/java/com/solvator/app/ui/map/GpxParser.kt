/*
 * Reads a GPX stream into a GpxRoute: parse builds a namespace-aware DOM, takes the first trk
 * element or else the first rte, collects its points, and names the route from a direct name
 * child.
 */
package com.solvator.app.ui.map

import java.io.IOException
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.xml.sax.SAXException

internal class GpxParser {
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun parse(input: InputStream): GpxRoute {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
            // These calls disallow DOCTYPE and block external DTD and schema loading; runCatching
            // lets parsing go on with factories that reject an option.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "") }
            runCatching { setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "") }
        }
        val document = factory.newDocumentBuilder().parse(input)
        val track = document.getElementsByTagName("trk").item(0) as? Element
            ?: document.getElementsByTagName("rte").item(0) as? Element
            ?: throw IllegalArgumentException("GPX track or route is missing.")
        // The tag search covers all descendants, so trkpt inside any trkseg is found, and rtept is
        // tried only when no trkpt exists.
        val pointElements = elements(track.getElementsByTagName("trkpt")).ifEmpty {
            elements(track.getElementsByTagName("rtept"))
        }
        // A blank or absent name falls back to a fixed label, and points whose lat or lon don't
        // parse as numbers are dropped, so points may be empty.
        return GpxRoute(
            name = directChildText(track, "name")?.takeIf(String::isNotBlank) ?: "저장된 GPX 경로",
            points = pointElements.mapNotNull(::toPointOrNull),
        )
    }

    private fun toPointOrNull(element: Element): GpxPoint? {
        val latitude = element.getAttribute("lat")?.toDoubleOrNull() ?: return null
        val longitude = element.getAttribute("lon")?.toDoubleOrNull() ?: return null
        return GpxPoint(latitude, longitude)
    }

    /**
     * Only direct children are checked, so a name inside a point element is never used.
     */
    private fun directChildText(parent: Element, tagName: String): String? =
        elements(parent.childNodes).firstOrNull { it.tagName == tagName }?.textContent

    private fun elements(nodeList: NodeList): List<Element> =
        (0 until nodeList.length).mapNotNull { nodeList.item(it) as? Element }
}
