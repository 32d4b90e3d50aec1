/*
 * Build identifier that App.onCreate copies for App.GetGUID to return.
 */
package ru.welverix;

import java.util.UUID;

public class BuildGUID
{
	public static final UUID _GUID = UUID.fromString("da3fe149-e834-41ca-adaa-5225125bbf64");
}
