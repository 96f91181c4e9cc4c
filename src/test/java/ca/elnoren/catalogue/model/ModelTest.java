/*
 * Runs under Robolectric because the tests use the app database, Parcel and Intent. JSON is one
 * fully filled entity read through the app's shared mapper. entity(id) makes fresh copies that
 * differ only by id, used both as inputs and as expected values. That relies on Entity equality
 * going by id, which the removal of a blank entity below shows.
 */
package ca.elnoren.catalogue.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.content.Intent;
import android.os.Parcel;

import ca.elnoren.catalogue.CatalogueApplication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	/**
	 * Fills every nested kind (genres, trailers, cast, crew) and a TV season, so each round trip
	 * goes through all of them; releaseDate is epoch milliseconds.
	 */
	static final String JSON = "{\"id\":\"x\",\"name\":\"Lantern\",\"releaseDate\":1236902400000,\"posterPath\":\"/mine.png\","
			+ "\"format\":\"DVD\",\"location\":\"Ann\",\"season\":2,\"tvdbId\":\"300101\",\"myRating\":4,\"runtime\":100,"
			+ "\"genres\":[{\"id\":18,\"name\":\"Drama\"}],\"trailers\":[{\"website\":\"youtube\",\"source\":\"lk\",\"size\":\"HD\"}],"
			+ "\"cast\":[{\"name\":\"Mara Ellison\",\"character\":\"Ada Finch\",\"profile_path\":\"/m.png\"}],"
			+ "\"crew\":[{\"name\":\"Paul Hart\",\"department\":\"Directing\",\"job\":\"Director\",\"profile_path\":\"/p.png\"}],\"entityType\":\"TV\"}";

	static Entity entity(String id) throws Exception {
		Entity e = CatalogueApplication.mapper.readValue(JSON, Entity.class);
		e.id = id;
		return e;
	}

	static FileRevision rev(String file) {
		FileRevision r = new FileRevision();
		r.setFileId(file);
		// Each revision carries an account, whose name must survive storage.
		r.setAccount(new Account("model@example.com", "com.google"));
		return r;
	}

	@Test
	public void revisionsStoredByFileAndApplied() throws Exception {
		FileRevisionDao dao = AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).fileRevisionDao();
		// A fresh file id on every run, so rows left from earlier runs cannot mix in.
		String file = "model" + System.nanoTime();
		FileRevision add = rev(file), del = rev(file), change = rev(file), other = rev(file + "b");
		add.setAdded(Arrays.asList(entity("y")));
		del.setDeleted(Arrays.asList("x"));
		Map<String, JsonNode> keys = new HashMap<>();
		keys.put("comment", new TextNode("Signed"));
		// The JSON null in a TextNode must clear the location ("Ann" in JSON), not store text.
		keys.put("location", new TextNode(null)); // as "Clear" sends it
		change.setChanged(new EntityUpdates(Collections.singleton("y"), keys));
		// DAO calls run on a pool thread and are joined, which keeps them off the main thread.
		List<FileRevision> rows = CompletableFuture.supplyAsync(() -> {
			for (FileRevision r : Arrays.asList(add, del, change, other)) dao.insertOne(r);
			// Only this file's three rows come back; the other file's row stays out.
			return dao.loadByFile(file);
		}).join();
		assertEquals("model@example.com", rows.get(0).getAccount().name);
		List<Entity> list = new ArrayList<>(Arrays.asList(entity("x"), entity("z")));
		for (FileRevision r : rows) r.apply(list);
		// Applying a revision again must leave the list as it is; with the add first, y is not
		// added twice.
		rows.get(0).apply(list);
		// Traced: add appends y after x and z, delete drops x, and change edits y, which leaves z
		// then y.
		assertEquals(Arrays.asList(entity("z"), entity("y")), list);
		Entity y = list.get(1);
		// y keeps its JSON genres and rating, and only comment and location changed.
		assertEquals("Signed|null|Drama|4", y.comment + "|" + y.location + "|" + y.genres.get(0).getName() + "|" + y.myRating);
		// A fresh copy still has no comment, so apply changed no shared state.
		assertNull(entity("z").comment);

		// Deleting the loaded rows leaves none for this file and leaves the other file's one row
		// in place.
		CompletableFuture.runAsync(() -> dao.delete(rows)).join();
		assertEquals("0 1", CompletableFuture.supplyAsync(() -> dao.loadByFile(file).size() + " " + dao.loadByFile(file + "b").size()).join());
	}

	@Test
	public void entityRules() throws Exception {
		// A mapper with no app settings must read what the app mapper wrote and write the same
		// text back.
		ObjectMapper plain = new ObjectMapper();
		Entity e = entity("x");
		String json = CatalogueApplication.mapper.writeValueAsString(e);
		assertEquals(json, plain.writeValueAsString(plain.readValue(json, Entity.class)));
		Parcel p = Parcel.obtain();
		// The entity travels in an Intent as a Serializable; written to a Parcel and read back
		// from position 0, it must give the same JSON.
		new Intent().putExtra("entity", e).writeToParcel(p, 0);
		p.setDataPosition(0);
		assertEquals(json, plain.writeValueAsString(Intent.CREATOR.createFromParcel(p).getSerializableExtra("entity")));
		// A TV season's display name adds ": Season 2", and the directors come from the crew.
		assertEquals("Lantern: Season 2|Paul Hart|Drama", e.getDisplayName() + "|" + e.directors().get(0) + "|" + e.genreString());

		Entity fresh = new Entity();
		fresh.name = "The Lantern Keeper";
		fresh.posterPath = "/lantern_keeper.png";
		fresh.runtime = 112;
		fresh.releaseDate = e.releaseDate;
		Entity after = entity("x");
		// refreshInfo returns the fields it changed. The release date is equal and the own poster
		// /mine.png is kept, so only name and runtime are listed. Fields that fresh lacks, such as
		// format and myRating, stay as they were.
		assertEquals("[name, runtime]", new java.util.TreeSet<>(after.refreshInfo(fresh).keySet()).toString());
		assertEquals("The Lantern Keeper|112|/mine.png|DVD|4", after.name + "|" + after.runtime + "|" + after.posterPath + "|" + after.format + "|" + after.myRating);
		StringBuilder changed = new StringBuilder();
		// getChangedFields compares the untouched e with after, giving name Lantern to The Lantern
		// Keeper and runtime 100 to 112.
		for (ChangedField f : e.getChangedFields(after)) changed.append(f.field).append(':').append(f.before).append('>').append(f.after).append(' ');
		assertEquals("name:Lantern>The Lantern Keeper runtime:100>112 ", changed.toString());

		Entity blank = new Entity();
		blank.id = "x";
		List<Entity> list = new ArrayList<>(Arrays.asList(entity("w"), e));
		// remove finds e through a blank entity with the same id, so equality ignores every other
		// field set here.
		list.remove(blank);
		assertEquals(Arrays.asList(entity("w")), list);

		// Index, Format and readable string stay in step: the string list follows enum order, and
		// the index maps both ways.
		for (int i = 0; i < Format.values().length; i++) {
			assertEquals(Format.getStringList()[i], Format.formatToReadableString(Format.indexToFormat(i)));
			assertEquals(i, Format.formatToIndex(Format.indexToFormat(i)));
		}
	}
}
