package ru.welverix.libyarxi;

public final class R {
	private R() {
	}
}
