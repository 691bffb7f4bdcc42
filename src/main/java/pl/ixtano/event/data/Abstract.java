package pl.ixtano.event.data;

public class Abstract extends DataEntry {
    // theme = id tematu, form = id formy, path = ścieżka url pod Abstracts/
    public String title, authors, theme, form, path;
}
