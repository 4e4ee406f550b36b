package brinoro.omegavdoor.widget;

// a door's key and its display name
class DoorEntry {
	String key, name;

	DoorEntry(String k, String n) {
		key = k;
		name = n;
	}
}
