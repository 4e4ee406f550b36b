package brinoro.omegavdoor.widget;

// a door's API URL and its display name
class DoorEntry {
	String url, name;

	DoorEntry(String url, String name) {
		this.url = url;
		this.name = name;
	}
}
