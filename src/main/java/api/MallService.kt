/*
 * Declares the mall HTTP endpoints as Retrofit suspend functions; every path is relative, so it
 * resolves against the Retrofit base URL, which must end in a slash. Browse and category calls
 * carry no header, while cart, address, order and payment calls take the session id as an explicit
 * x-session-id argument on each call. Each call returns a Retrofit Response, so non-2xx statuses
 * come back as unsuccessful responses rather than exceptions and callers must check isSuccessful
 * before reading the body.
 */
package api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 商城 HTTP 接口。
 * 购物车/地址/订单/支付需请求头 **x-session-id**。
 */
interface MallService {

    @GET("apind/mall/browse/communities/{communityId}/merchants")
    suspend fun getMerchantsByCommunity(@Path("communityId") communityId: Long): Response<MallMerchantsBrowseResponse>

    @GET("apind/mall/browse/merchants/{merchantId}")
    suspend fun getMerchant(@Path("merchantId") merchantId: Long): Response<MallMerchantResponse>

    /**
     * Kotlin callers that omit the paging arguments send limit=100 and offset=0; for example
     * getProducts(7, offset = 100) requests
     * apind/mall/browse/merchants/7/products?limit=100&offset=100.
     */
    @GET("apind/mall/browse/merchants/{merchantId}/products")
    suspend fun getProducts(
        @Path("merchantId") merchantId: Long,
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
    ): Response<MallProductsResponse>

    /**
     * The product is addressed under its merchant, so both ids must match for the path to name it.
     */
    @GET("apind/mall/browse/merchants/{merchantId}/products/{productId}")
    suspend fun getProduct(
        @Path("merchantId") merchantId: Long,
        @Path("productId") productId: Long,
    ): Response<MallProductDetailResponse>

    @GET("apind/mall/cart/me")
    suspend fun getCart(@Header("x-session-id") sessionId: String): Response<MallCartResponse>

    /**
     * Cart mutations return the raw ResponseBody without conversion, so success is read from the
     * HTTP status unless the caller parses the body itself.
     */
    @POST("apind/mall/cart/items")
    suspend fun addCartItem(
        @Header("x-session-id") sessionId: String,
        @Body body: AddCartBody,
    ): Response<ResponseBody>

    /**
     * Cart entries are addressed by product id in the path, not by a separate cart item id.
     */
    @PATCH("apind/mall/cart/items/{productId}")
    suspend fun patchCartItem(
        @Header("x-session-id") sessionId: String,
        @Path("productId") productId: Long,
        @Body body: CartQtyBody,
    ): Response<ResponseBody>

    @DELETE("apind/mall/cart/items/{productId}")
    suspend fun deleteCartItem(
        @Header("x-session-id") sessionId: String,
        @Path("productId") productId: Long,
    ): Response<ResponseBody>

    /**
     * Same path as getCart, with DELETE instead of GET.
     */
    @DELETE("apind/mall/cart/me")
    suspend fun clearCart(@Header("x-session-id") sessionId: String): Response<ResponseBody>

    @GET("apind/mall/addresses/me")
    suspend fun getAddresses(@Header("x-session-id") sessionId: String): Response<MallAddressesResponse>

    @POST("apind/mall/addresses")
    suspend fun createAddress(
        @Header("x-session-id") sessionId: String,
        @Body body: CreateAddressBody,
    ): Response<CreateAddressResponse>

    @PATCH("apind/mall/addresses/{id}")
    suspend fun patchAddress(
        @Header("x-session-id") sessionId: String,
        @Path("id") id: Long,
        @Body body: PatchAddressDefaultBody,
    ): Response<MallAddressMutationResponse>

    @DELETE("apind/mall/addresses/{id}")
    suspend fun deleteAddress(
        @Header("x-session-id") sessionId: String,
        @Path("id") id: Long,
    ): Response<MallSimpleMessageResponse>

    /**
     * Omitting limit sends limit=30; unlike getProducts, no offset parameter is exposed.
     */
    @GET("apind/mall/orders/me")
    suspend fun getMyOrders(
        @Header("x-session-id") sessionId: String,
        @Query("limit") limit: Int = 30,
    ): Response<MallOrdersResponse>

    @GET("apind/mall/orders/{orderId}")
    suspend fun getOrderDetail(
        @Header("x-session-id") sessionId: String,
        @Path("orderId") orderId: Long,
    ): Response<MallOrderDetailResponse>

    @POST("apind/mall/orders/checkout")
    suspend fun checkout(
        @Header("x-session-id") sessionId: String,
        @Body body: CheckoutRequest,
    ): Response<CheckoutResponse>

    @POST("apind/mall/orders/{orderId}/pay")
    suspend fun payOrder(
        @Header("x-session-id") sessionId: String,
        @Path("orderId") orderId: Long,
        @Body body: PayRequest,
    ): Response<PayResponse>

    /**
     * No session header, like the browse calls.
     */
    @GET("apind/mall/categories")
    suspend fun getCategories(): Response<MallCategoriesResponse>
}
