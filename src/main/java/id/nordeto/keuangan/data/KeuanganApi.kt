/*
 * Declares the Retrofit service for the finance backend. Each suspend function stands for one HTTP
 * request: the annotation gives the method and a path relative to the Retrofit base URL, and
 * @Path, @Query, @Header and @Body fill in the rest. Most replies are an Envelope whose data field
 * holds the payload, which is how KeuanganRepository.setAgendaDone reads it.
 * KeuanganRepository.call runs these functions as receiver lambdas on the IO dispatcher. It turns
 * any thrown HttpException, IOException or parse error into an ApiFailure inside a Result, and the
 * interface itself holds no state.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface KeuanganApi {

    // -------- Otentikasi --------
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Envelope<LoginResult>

    /**
     * Returns the raw ResponseBody rather than an Envelope, so nothing in the reply is decoded. A
     * non-2xx status still throws HttpException, which call reports as an ApiFailure.
     */
    @POST("auth/logout")
    suspend fun logout(): ResponseBody

    /**
     * Unlike the other auth calls this path is not under auth/, yet it answers with the same
     * LoginResult type as login.
     */
    @POST("register")
    suspend fun register(@Body body: RegisterRequest): Envelope<LoginResult>

    @GET("auth/me")
    suspend fun me(): Envelope<CurrentUser>

    /** Kirim kode atur-ulang kata sandi ke nomor WhatsApp keluarga. */
    @POST("auth/password/reset")
    suspend fun passwordReset(@Body body: PasswordResetRequest): Envelope<PasswordResetSent>

    @POST("auth/password/reset/confirm")
    suspend fun passwordResetConfirm(@Body body: PasswordResetConfirm): Envelope<PasswordResetDone>

    @PUT("profile")
    suspend fun updateProfile(@Body body: ProfilePayload): Envelope<CurrentUser>

    @PUT("profile/password")
    suspend fun updatePassword(@Body body: PasswordChangePayload): Envelope<Updated>

    // -------- Ringkasan & pendukung --------
    @GET("dues")
    suspend fun dues(@Query("days") days: Int = 14): Envelope<List<DueItem>>

    /**
     * from and to go out as plain query strings with no formatting here, so the caller must
     * already hold them in the form the server accepts; transactions and calendar use the same
     * pair of names.
     */
    @GET("reports/summary")
    suspend fun summary(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Envelope<Summary>

    @GET("transactions")
    suspend fun transactions(
        @Query("from") from: String,
        @Query("to") to: String,
        @Query("type") type: String? = null,
        @Query("q") query: String? = null,
        @Query("account_id") accountId: Int? = null,
        @Query("category_id") categoryId: Int? = null,
        @Query("holder_id") holderId: Int? = null,
    ): TransactionList

    @GET("accounts")
    suspend fun accounts(): Envelope<List<Account>>

    /**
     * The key has no default and is sent as the Idempotency-Key header. Under that header's
     * convention, a retry of the same create reuses the key it first sent, while a new key marks a
     * new request.
     */
    @POST("accounts")
    suspend fun createAccount(
        @Body body: AccountCreatePayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Account>

    @PUT("accounts/{id}")
    suspend fun updateAccount(
        @Path("id") id: Int,
        @Body body: AccountUpdatePayload,
    ): Envelope<Account>

    @DELETE("accounts/{id}")
    suspend fun deleteAccount(@Path("id") id: Int): Envelope<Deleted>

    @GET("categories")
    suspend fun categories(): Envelope<List<Category>>

    // -------- Transaksi --------
    @POST("transactions")
    suspend fun createTransaction(
        @Body body: TransactionPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Transaction>

    /**
     * Cancelling is a POST to a cancel sub-path rather than a DELETE, with a DatePayload body and
     * its own idempotency key; the reply is the Transaction itself.
     */
    @POST("transactions/{id}/cancel")
    suspend fun cancelTransaction(
        @Path("id") id: Int,
        @Body body: DatePayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Transaction>

    // -------- Utang / piutang --------
    @GET("debts")
    suspend fun debts(): Envelope<List<Debt>>

    @GET("debts/{id}")
    suspend fun debt(@Path("id") id: Int): Envelope<Debt>

    @POST("debts")
    suspend fun createDebt(
        @Body body: DebtPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Debt>

    @PUT("debts/{id}")
    suspend fun updateDebt(
        @Path("id") id: Int,
        @Body body: DebtUpdatePayload,
    ): Envelope<Debt>

    /**
     * A payment answers with the whole Debt, so the caller gets the updated debt from this one
     * call without refetching it through debt(id).
     */
    @POST("debts/{id}/payments")
    suspend fun payDebt(
        @Path("id") id: Int,
        @Body body: DebtPayPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Debt>

    /**
     * Both path segments are Ints, so swapping id and paymentId still builds a valid URL; id picks
     * the debt and paymentId the payment under it.
     */
    @POST("debts/{id}/payments/{payment}/cancel")
    suspend fun cancelDebtPayment(
        @Path("id") id: Int,
        @Path("payment") paymentId: Int,
        @Body body: CancelPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Debt>

    @POST("debts/{id}/cancel")
    suspend fun cancelDebt(
        @Path("id") id: Int,
        @Body body: CancelPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Debt>

    @POST("debts/{id}/write-off")
    suspend fun writeOffDebt(@Path("id") id: Int): Envelope<Debt>

    @POST("debts/{id}/restore")
    suspend fun restoreDebt(@Path("id") id: Int): Envelope<Debt>

    // -------- Pengguna --------
    @GET("users")
    suspend fun users(): Envelope<List<ManagedUser>>

    @GET("users/options")
    suspend fun userOptions(): Envelope<List<UserOption>>

    @POST("users")
    suspend fun createUser(@Body body: UserCreatePayload): Envelope<ManagedUser>

    @PUT("users/{id}")
    suspend fun updateUser(
        @Path("id") id: Int,
        @Body body: UserUpdatePayload,
    ): Envelope<ManagedUser>

    @DELETE("users/{id}")
    suspend fun deleteUser(@Path("id") id: Int): Envelope<Deleted>

    /**
     * Targets another user by id, whereas updatePassword goes through profile/password and takes
     * no id.
     */
    @PUT("users/{id}/password")
    suspend fun resetUserPassword(
        @Path("id") id: Int,
        @Body body: PasswordPayload,
    ): Envelope<Updated>

    // -------- Rencana langganan --------
    @GET("plans")
    suspend fun plans(): Envelope<PlanCatalog>

    // -------- Hak akses --------
    @GET("permissions")
    suspend fun permissions(): Envelope<List<PermissionGroup>>

    @GET("roles/options")
    suspend fun roleOptions(): Envelope<List<RoleOption>>

    @GET("roles")
    suspend fun roles(): Envelope<List<RoleDetail>>

    @POST("roles")
    suspend fun createRole(@Body body: RolePayload): Envelope<RoleDetail>

    @PUT("roles/{id}")
    suspend fun updateRole(
        @Path("id") id: Int,
        @Body body: RolePayload,
    ): Envelope<RoleDetail>

    @DELETE("roles/{id}")
    suspend fun deleteRole(@Path("id") id: Int): Envelope<Deleted>

    // -------- Kategori --------
    @POST("categories")
    suspend fun createCategory(@Body body: CategoryPayload): Envelope<Category>

    @PUT("categories/{id}")
    suspend fun updateCategory(
        @Path("id") id: Int,
        @Body body: CategoryPayload,
    ): Envelope<Category>

    /**
     * Sends the same PUT categories/{id} as updateCategory, but with a JsonObject the caller
     * builds by hand. Only the keys put into that object go out, and nothing checks them against
     * CategoryPayload at compile time.
     */
    @PUT("categories/{id}")
    suspend fun updateCategoryBody(
        @Path("id") id: Int,
        @Body body: JsonObject,
    ): Envelope<Category>

    @DELETE("categories/{id}")
    suspend fun deleteCategory(@Path("id") id: Int): Envelope<Deleted>

    // -------- Grup kategori --------
    @GET("groups")
    suspend fun groups(): Envelope<List<Group>>

    @POST("groups")
    suspend fun createGroup(@Body body: GroupPayload): Envelope<Group>

    @PUT("groups/{id}")
    suspend fun updateGroup(
        @Path("id") id: Int,
        @Body body: GroupPayload,
    ): Envelope<Group>

    @DELETE("groups/{id}")
    suspend fun deleteGroup(@Path("id") id: Int): Envelope<Deleted>

    // -------- Proyek --------
    @GET("projects")
    suspend fun projects(): Envelope<List<Project>>

    @GET("projects/{id}")
    suspend fun project(@Path("id") id: Int): Envelope<Project>

    @POST("projects")
    suspend fun createProject(
        @Body body: ProjectPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Project>

    @PUT("projects/{id}")
    suspend fun updateProject(
        @Path("id") id: Int,
        @Body body: ProjectPayload,
    ): Envelope<Project>

    @POST("projects/{id}/finish")
    suspend fun finishProject(
        @Path("id") id: Int,
        @Body body: ProjectFinishPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<Project>

    @POST("projects/{id}/reopen")
    suspend fun reopenProject(@Path("id") id: Int): Envelope<Project>

    @DELETE("projects/{id}")
    suspend fun deleteProject(@Path("id") id: Int): Envelope<Deleted>

    // -------- Laporan --------
    @GET("reports/cashflow")
    suspend fun cashflow(
        @Query("end") end: String,
        @Query("months") months: Int,
    ): Envelope<List<CashflowMonth>>

    // -------- Anggaran, tagihan & agenda --------
    @GET("budgets/{month}")
    suspend fun budget(@Path("month") month: String): Envelope<Budget>

    /**
     * The budget is changed by sending a raw JsonObject as is, so the keys in it decide what the
     * request carries; month is a path segment whose format is left to the caller.
     */
    @PUT("budgets/{month}")
    suspend fun patchBudget(
        @Path("month") month: String,
        @Body body: JsonObject,
    ): Envelope<Budget>

    @POST("budgets/{month}/copy-previous")
    suspend fun copyBudget(@Path("month") month: String): Envelope<Budget>

    @GET("bills")
    suspend fun bills(): Envelope<List<Bill>>

    @GET("bills/{id}")
    suspend fun bill(@Path("id") id: Int): Envelope<Bill>

    @POST("bills")
    suspend fun createBill(@Body body: BillPayload): Envelope<Bill>

    @PUT("bills/{id}")
    suspend fun updateBill(
        @Path("id") id: Int,
        @Body body: BillUpdatePayload,
    ): Envelope<Bill>

    /**
     * Needs an idempotency key like the create and pay calls above, and answers with BillPayResult
     * rather than the Bill.
     */
    @POST("bills/{id}/pay")
    suspend fun payBill(
        @Path("id") id: Int,
        @Body body: BillPayPayload,
        @Header("Idempotency-Key") key: String,
    ): Envelope<BillPayResult>

    /**
     * Skip and unskip share the DuePayload body and differ only in path; each answers with the
     * updated Bill.
     */
    @POST("bills/{id}/skip")
    suspend fun skipBill(
        @Path("id") id: Int,
        @Body body: DuePayload,
    ): Envelope<Bill>

    @POST("bills/{id}/unskip")
    suspend fun unskipBill(
        @Path("id") id: Int,
        @Body body: DuePayload,
    ): Envelope<Bill>

    @DELETE("bills/{id}")
    suspend fun deleteBill(@Path("id") id: Int): Envelope<Deleted>

    @GET("calendar")
    suspend fun calendar(
        @Query("from") from: String,
        @Query("to") to: String,
    ): Envelope<CalendarRange>

    @GET("agenda/{id}")
    suspend fun agenda(@Path("id") id: Int): Envelope<Agenda>

    @POST("agenda")
    suspend fun createAgenda(@Body body: AgendaPayload): Envelope<Agenda>

    @PUT("agenda/{id}")
    suspend fun updateAgenda(
        @Path("id") id: Int,
        @Body body: AgendaPayload,
    ): Envelope<Agenda>

    /**
     * Answers with the AgendaOccurrence, not the Agenda. KeuanganRepository.setAgendaDone wraps
     * this call, builds the AgendaDonePayload from date and done, and rethrows any ApiFailure
     * through getOrThrow.
     */
    @PUT("agenda/{id}/done")
    suspend fun completeAgenda(
        @Path("id") id: Int,
        @Body body: AgendaDonePayload,
    ): Envelope<AgendaOccurrence>

    @DELETE("agenda/{id}")
    suspend fun deleteAgenda(@Path("id") id: Int): Envelope<Deleted>

    // -------- Pengingat & perangkat --------
    @GET("reminders/settings")
    suspend fun reminderSettings(): Envelope<ReminderSettings>

    /**
     * Request body and reply share the ReminderSettings type, so a caller can edit the object read
     * from reminderSettings and send it back.
     */
    @PUT("reminders/settings")
    suspend fun updateReminderSettings(@Body body: ReminderSettings): Envelope<ReminderSettings>

    @GET("push/config")
    suspend fun pushConfig(): Envelope<PushConfig>

    @POST("push/devices")
    suspend fun registerDevice(@Body body: DevicePayload): Envelope<DeviceResult>

    @HTTP(method = "DELETE", path = "push/devices", hasBody = true)
    suspend fun unregisterDevice(@Body body: DeviceToken): Envelope<DeviceResult>

    @POST("push/test")
    suspend fun testPush(): Envelope<PushResult>

    // -------- Langganan & kode portal web --------
    @GET("subscription")
    suspend fun subscription(): Envelope<Subscription>

    @GET("subscription/invoices")
    suspend fun subscriptionInvoices(): Envelope<List<SubscriptionInvoice>>

    @POST("subscription/invoices/{id}/cancel")
    suspend fun cancelInvoice(@Path("id") id: Int): Envelope<SubscriptionInvoice>

    /**
     * POST to the collection path creates an invoice from InvoiceRequest, while cancelInvoice
     * above posts to one invoice's cancel sub-path by id.
     */
    @POST("subscription/invoices")
    suspend fun requestInvoice(@Body body: InvoiceRequest): Envelope<SubscriptionInvoice>

    @POST("subscription/portal-code")
    suspend fun portalCode(): Envelope<PortalCode>

    // -------- Pengaturan app --------
    @GET("settings")
    suspend fun settings(): Envelope<Settings>

    @PUT("settings")
    suspend fun updateSettings(@Body body: SettingsPayload): Envelope<Settings>

    /**
     * The reply is a TemplateResult, not the updated Settings, so a caller showing settings needs
     * a separate settings call to see any change.
     */
    @POST("settings/template")
    suspend fun applyTemplate(@Body body: TemplatePayload): Envelope<TemplateResult>
}
