/*
 * Object tree that Simple XML writes as a GPX document in the GPX 1.1 namespace. creator and
 * version become attributes of the root, followed by a metadata element and the trk element
 * holding the points. The constructor builds the metadata and its link from plain strings, so
 * callers supply only strings and a Trk.
 */
package pl.obnoria.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * GPX 1.1 document root: metadata (name, description, link, time) and one track.
 */
@Root(name = "gpx")
@Namespace(reference = "http://www.topografix.com/GPX/1/1")
public class Gpx {

    @Attribute
    private String creator;
    @Attribute
    private String version;
    @Element
    private Metadata metadata;
    @Element
    private Trk trk;

    public Gpx(String creator, String version, Trk trk, String name, String desc, String link,
               String time) {
        this.creator = creator;
        this.version = version;
        this.trk = trk;
        // The link string becomes the href attribute of an inner link element.
        this.metadata = new Metadata(name, desc, new Link(link), time);
    }

    static class Metadata {
        @Element
        private String name;
        @Element
        private String desc;
        @Element
        private Link link;
        @Element
        private String time;

        Metadata(String name, String desc, Link link, String time) {
            this.name = name;
            this.desc = desc;
            this.link = link;
            this.time = time;
        }
    }

    static class Link {
        @Attribute
        private String href;

        Link(String href) {
            this.href = href;
        }
    }
}
