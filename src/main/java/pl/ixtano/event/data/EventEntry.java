package pl.ixtano.event.data;

// pozycja listy wydarzeń
public class EventEntry extends DataEntry {
    public String code, name, language;
}
