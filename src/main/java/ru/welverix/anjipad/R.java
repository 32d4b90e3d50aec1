package ru.welverix.anjipad;

public final class R {
	private R() {
	}
}
