// Replaces a class of the voucher-pool product's service API: a reply with its code (200 = success), message, data and page.
package kd.epm.epbs.business.mservice;

public class EPDMDataResponse<T> {
    private int code;
    private String message;
    private T data;
    private Pager pager;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
    public Pager getPager() { return pager; }
    public void setPager(Pager pager) { this.pager = pager; }

    /** 1-based number of this page, number of the last page, and the row count of all pages. */
    public static class Pager {
        private int page;
        private int last;
        private int total;

        public int getPage() { return page; }
        public void setPage(int page) { this.page = page; }
        public int getLast() { return last; }
        public void setLast(int last) { this.last = last; }
        public int getTotal() { return total; }
        public void setTotal(int total) { this.total = total; }
    }
}
