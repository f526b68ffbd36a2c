/*
 * Tests Column by wrapping each Condition in an UpdateWhere with an empty prefix and checking the
 * statement text and argument list; other tests call toString(sql) directly on assignments, orders
 * and aliases.
 */
package lt.vellalor.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class ColumnTest {
    static class User {
        Column id = new Column(this, "id");
        Column name = new Column(this, "name");
    }

    /**
     * JUnit 4 makes a new test instance per test method, so these fields, and sql's parameter
     * list, start fresh in each test.
     */
    private final User user = new User();
    private final SQL sql = new SQL("`");

    /**
     * A new SQL per call keeps each condition's values apart from earlier ones, and the empty
     * StringBuilder means buildSQL should give the condition text alone.
     */
    private UpdateWhere where(Condition condition) {
        return new UpdateWhere(new SQL("`"), new StringBuilder()).where(condition);
    }

    @Test
    public void operatorsWithOneValue() {
        Condition[] conditions = {user.id.gt(1), user.id.lt(2), user.id.ge(3), user.id.le(4),
                user.id.equal(5), user.id.notEqual(6), user.name.like("A%")};
        String[] texts = {"`User`.`id` > ?", "`User`.`id` < ?", "`User`.`id` >= ?", "`User`.`id` <= ?",
                "`User`.`id` = ?", "`User`.`id` <> ?", "`User`.`name` like ?"};
        Object[] values = {1, 2, 3, 4, 5, 6, "A%"};
        // The arrays run in parallel: conditions[i] should render texts[i] with the single
        // argument values[i].
        for (int i = 0; i < conditions.length; i++) {
            UpdateWhere update = where(conditions[i]);
            assertEquals(texts[i], update.buildSQL());
            assertEquals(Arrays.asList(values[i]), update.arguments());
        }
    }

    @Test
    public void betweenKeepsFromBeforeTo() {
        UpdateWhere update = where(user.id.between(5, 9));
        assertEquals("`User`.`id` between ? and ?", update.buildSQL());
        assertEquals(Arrays.asList(5, 9), update.arguments());
    }

    @Test
    public void inGivesOneParameterPerElement() {
        UpdateWhere update = where(user.id.in(Arrays.asList(1, 2, 3)));
        assertEquals("`User`.`id` in (?, ?, ?)", update.buildSQL());
        assertEquals(Arrays.asList(1, 2, 3), update.arguments());
    }

    @Test
    public void columnQuotesWithTheGivenSurround() {
        assertEquals("`User`.`id`", user.id.toString(sql));
        assertEquals("\"User\".\"id\"", user.id.toString(new SQL("\"")));
        assertEquals("Column(tbl_o=" + user + ", name=id, tbl=User)", user.id.toString());
    }

    @Test
    public void equalsHashCodeAndUnapply() {
        Column same = new Column(user, "id");
        assertEquals(user.id, same);
        assertEquals(user.id.hashCode(), same.hashCode());
        assertNotEquals(user.id, user.name);
        // Equality takes in the owning object, not just the column name: a second User gives an
        // unequal id column.
        assertNotEquals(user.id, new Column(new User(), "id"));
        assertEquals(Arrays.asList(user, "id", "User"), Column.unapply(user.id));
    }

    @Test
    public void assignOrderAndAs() {
        assertEquals("`User`.`name` = ?", user.name.assign("Alice").toString(sql));
        // The assign above put Alice into the shared sql, and this UpdateWhere reports it; asc,
        // desc and as below add nothing.
        assertEquals(Arrays.asList("Alice"), new UpdateWhere(sql, new StringBuilder()).arguments());
        assertEquals("`User`.`id` asc", user.id.asc().toString(sql));
        assertEquals("`User`.`id` desc", user.id.desc().toString(sql));
        assertEquals("`User`.`id` as uid", user.id.as("uid").toString(sql));
    }
}
