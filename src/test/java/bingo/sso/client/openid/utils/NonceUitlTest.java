package bingo.sso.client.openid.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class NonceUitlTest {

	@Test
	public void nonceTimesStayRightWhileNoncesAreMadeInOtherThreads() throws Exception {
		final long time = NonceUitl.decode("AP#2026-01-02T03:04:05Z#0").getNonceTime().getTime();
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Long>> results = new ArrayList<Future<Long>>();
		for (int i = 0; i < 400; i++) {
			results.add(threads.submit(new Callable<Long>() {
				public Long call() {
					NonceUitl.next("GP");
					return NonceUitl.decode("AP#2026-01-02T03:04:05Z#0").getNonceTime().getTime();
				}
			}));
		}
		try {
			for (Future<Long> result : results) {
				assertEquals(time, result.get().longValue());
			}
		} finally {
			threads.shutdown();
		}
	}
}
