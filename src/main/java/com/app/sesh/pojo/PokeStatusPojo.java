package com.app.sesh.pojo;

/**
 * Poke state holder declared by GroupChatStatusFragment and never read (the poke state is kept in
 * PokedPojo), so it has no fields.
 */
public class PokeStatusPojo {
}
