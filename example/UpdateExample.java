/*
 * Builds an UPDATE by hand: the SET text and its value go into the StringBuilder and the SQL's
 * parameter list first, then UpdateWhere adds the in-condition, so arguments follow the ? marks in
 * order.
 */
import java.util.Arrays;

import lt.vellalor.sql.Column;
import lt.vellalor.sql.SQL;
import lt.vellalor.sql.UpdateWhere;

public class UpdateExample {
    static class User {
        Column id = new Column(this, "id");
        Column name = new Column(this, "name");
    }

    public static void main(String[] args) {
        User user = new User();
        SQL sql = new SQL("`");
        StringBuilder sb = new StringBuilder("UPDATE `User` SET ")
                .append(user.name.assign("Alice").toString(sql))
                .append(" WHERE ");
        UpdateWhere update = new UpdateWhere(sql, sb).where(user.id.in(Arrays.asList(1, 2, 3)));
        System.out.println(update.buildSQL());
        System.out.println(update.arguments());
    }
}
