/*
 * Returns up to limit entries with the highest hit counts, breaking ties by ascending UUID. A
 * bounded heap means at most limit entries are held while the map is scanned once.
 */
package org.bralevan.axodtc.util;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

public final class HitRanking {
    /**
     * Orders by descending count, then ascending UUID, so ties have a stable order.
     */
    private static final Comparator<Map.Entry<UUID, Integer>> BEST_FIRST =
            Map.Entry.<UUID, Integer>comparingByValue(Comparator.reverseOrder())
                    .thenComparing(Map.Entry.comparingByKey());

    private HitRanking() {
    }

    public static List<Map.Entry<UUID, Integer>> top(Map<UUID, Integer> hits, int limit) {
        if (limit <= 0 || hits.isEmpty()) {
            return List.of();
        }

        // Reversed order keeps the weakest current leader at the head of the queue
        PriorityQueue<Map.Entry<UUID, Integer>> leaders = new PriorityQueue<>(
                Math.min(limit, hits.size()),
                BEST_FIRST.reversed());
        for (Map.Entry<UUID, Integer> entry : hits.entrySet()) {
            if (leaders.size() < limit) {
                leaders.add(entry);
                continue;
            }
            // Replaces the heap head only when the new entry ranks strictly better. For example,
            // with limit 2 and counts 5 and 3 held, a 4 evicts the 3.
            if (BEST_FIRST.compare(entry, leaders.peek()) < 0) {
                leaders.poll();
                leaders.add(entry);
            }
        }
        // Heap iteration order is not sorted, so the result is sorted again. Map.entry builds
        // fresh entries that hold the key and value separately from the input map.
        return leaders.stream()
                .sorted(BEST_FIRST)
                .map(entry -> Map.entry(entry.getKey(), entry.getValue()))
                .toList();
    }
}
