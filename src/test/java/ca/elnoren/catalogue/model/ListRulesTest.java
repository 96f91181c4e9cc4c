/*
 * Runs as plain JUnit, without a Robolectric runner, on model objects built in memory. The entity
 * and genres helpers fill only the fields the rules read. Each test then checks one family of
 * rules against fixed expected values.
 */
package ca.elnoren.catalogue.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.omertron.themoviedbapi.model.Genre;
import com.omertron.themoviedbapi.model.PersonCast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The rules the movie list rests on: sort order, what a filter excludes, search rank. */
public class ListRulesTest {
	/** n: dateAdded, releaseDate (0 = none), budget, runtime, revenue, myRating, otherRating. */
	static Entity entity(String id, String name, String location, int... n) {
		// The ints must come in the order of the doc comment; fewer than seven throws
		// ArrayIndexOutOfBoundsException.
		Entity e = new Entity();
		e.id = id;
		e.name = name;
		e.location = location;
		e.dateAdded = new Date(n[0]);
		// Zero gives a null release date, so the sorts and filters see a missing value rather than
		// the epoch.
		e.releaseDate = n[1] == 0 ? null : new Date(n[1]);
		e.budget = n[2];
		e.runtime = n[3];
		e.revenue = n[4];
		e.myRating = n[5];
		e.otherRating = n[6];
		return e;
	}

	/**
	 * Each Genre carries only a name.
	 */
	static List<Genre> genres(String... names) {
		List<Genre> list = new ArrayList<>();
		for (String name : names) {
			Genre g = new Genre();
			g.setName(name);
			list.add(g);
		}
		return list;
	}

	@Test
	public void eachSortOptionOrdersAscendingIgnoringCaseWithMissingValuesFirst() {
		List<Entity> list = Arrays.asList(entity("w", "delta", "b", 1, 0, 2, 3, 4, 1, 2),
				entity("x", "Beta", null, 2, 3, 1, 4, 3, 4, 1), entity("y", "alpha", "C", 3, 2, 4, 1, 1, 2, 3),
				entity("z", "Charlie", "a", 4, 1, 3, 2, 2, 3, 4));
		// In SortOption order: NAME, DATEADDED, RELEASEDATE, BUDGET, RUNTIME, REVENUE, MYRATING, OTHERRATING, LOCATION.
		String[] expected = {"yxzw", "wxyz", "wzyx", "xwzy", "yzwx", "yzxw", "wyzx", "xwyz", "xzwy"};
		// Each SortOption is used as a Comparator over Entity, and expected is indexed by ordinal,
		// so adding or reordering a constant means changing that array. For example, NAME gives
		// alpha, Beta, Charlie, delta = yxzw whatever the case, and RELEASEDATE starts with w
		// because its date is null.
		for (SortOption option : SortOption.values()) {
			List<Entity> sorted = new ArrayList<>(list);
			Collections.sort(sorted, option);
			StringBuilder ids = new StringBuilder();
			for (Entity e : sorted) ids.append(e.id);
			// The option name labels a failing case.
			assertEquals(option.name(), expected[option.ordinal()], ids.toString());
		}
	}

	@Test
	public void filterContainsWhatItExcludesAndItsCloneIsIndependent() {
		FilterProperty runtime = new FilterProperty(FilterOption.RUNTIME);
		// A fresh property excludes nothing.
		assertFalse(runtime.contains(5));
		runtime.min = 60;
		runtime.max = 120;
		// contains answers whether a value is excluded: with min 60 and max 120, both bounds are
		// kept, and only 59 and 121, outside them, are excluded.
		assertTrue(runtime.contains(59));
		assertFalse(runtime.contains(60));
		assertFalse(runtime.contains(120));
		assertTrue(runtime.contains(121));
		FilterProperty budget = new FilterProperty(FilterOption.BUDGET);
		// With only max set, 101 is excluded and 0 kept, so an unset min is no lower bound; the
		// long argument checks that budgets work too.
		budget.max = 100;
		assertTrue(budget.contains(101L));
		assertFalse(budget.contains(0L));
		FilterProperty rating = new FilterProperty(FilterOption.OTHERRATING);
		rating.min = 6;
		// Float ratings: 5.9 is below min 6 and so is excluded, while 6.5 is kept.
		assertTrue(rating.contains(5.9f));
		assertFalse(rating.contains(6.5f));

		// Unchecked genres: excluded only when all of a movie's genres are unchecked; none = kept.
		FilterProperty genre = new FilterProperty(FilterOption.GENRE);
		genre.stringValues.add("Drama");
		assertTrue(genre.contains(genres("Drama")));
		assertFalse(genre.contains(genres("Drama", "Comedy")));
		assertFalse(genre.contains(genres()));
		assertFalse(genre.contains(null));
		// "" stands for not lent.
		FilterProperty location = new FilterProperty(FilterOption.LOCATION);
		location.stringValues.add("");
		// A null location matches the "" entry and is excluded, while a lender's name is kept.
		assertTrue(location.contains(null));
		assertFalse(location.contains("Ann"));
		FilterProperty format = new FilterProperty(FilterOption.FORMAT);
		// FORMAT and ENTITYTYPE keep the checked enums in values, not in stringValues.
		format.values.add(Format.DVD);
		assertTrue(format.contains(Format.DVD));
		assertFalse(format.contains(Format.BLURAY));
		FilterProperty type = new FilterProperty(FilterOption.ENTITYTYPE);
		type.values.add(EntityType.TV);
		assertTrue(type.contains(EntityType.TV));
		assertFalse(type.contains(EntityType.MOVIE));

		// The dialog edits a clone: Cancel must leave the active filter as it was.
		FilterProperty copy = genre.clone();
		copy.stringValues.add("Comedy");
		FilterProperty formatCopy = format.clone();
		formatCopy.values.remove(Format.DVD);
		// The originals still hold only Drama and DVD, so clone must copy both the stringValues
		// and the values sets rather than share them.
		assertEquals(1, genre.stringValues.size());
		assertTrue(format.contains(Format.DVD));
	}

	@Test
	public void scoreRanksNameThenGenreThenActorAndNoMatchIsNegative() {
		Entity e = entity("s", "Copper Sky", null, 1, 0, 0, 0, 0, 0, 0);
		e.genres = genres("Western");
		PersonCast actor = new PersonCast();
		actor.setName("Mara Ellison");
		e.cast = Collections.singletonList(actor);
		// score trims the query and ignores case, so a whole-name match ranks 0 despite the spaces
		// and mixed case.
		assertEquals(0, e.score(" copper SKY "));
		// A match at the start of the name ranks 1, a match later in the name 2.
		assertEquals(1, e.score("Copper"));
		assertEquals(2, e.score("sky"));
		// Genre and cast names match on a part too: "west" in Western gives 3, "ellison" in Mara
		// Ellison gives 4.
		assertEquals(3, e.score("west"));
		assertEquals(4, e.score("ellison"));
		assertEquals(-1, e.score("orbit"));
		// An entity with nothing filled in must also give -1, not throw.
		assertEquals(-1, new Entity().score("orbit"));
	}
}
